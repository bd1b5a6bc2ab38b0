/*
 * Installs itself as AbstractNetworkManager.instance and carries out UrlMessage requests with
 * HttpURLConnection. openConnection sets 60-second connect and read timeouts, writes a UTF-8 body
 * for POST, and returns the status with a buffered response stream in a ServerResponse.
 * closeConnection later closes that stream and disconnects.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the connection and response stream of the latest request in fields. One instance therefore
 * serves one request at a time, and closeConnection releases only the latest.
 */
public final class HttpConnectionManager
extends AbstractNetworkManager
{
    private HttpURLConnection connection;
    private InputStream inputStream;
    
    public static void init()
    {
        AbstractNetworkManager.instance = new HttpConnectionManager();
    }
    
    @Override
    protected final ServerResponse openConnection( final UrlMessage request ) throws IOException
    {
        this.connection = (HttpURLConnection)new URL( request.getUrl() ).openConnection();
        this.connection.setConnectTimeout( 60000 );
        this.connection.setReadTimeout( 60000 );
        this.connection.setRequestMethod( request.getMethod() );
        // Only the exact string "POST" sends headers and a body; with any other method, getBody is
        // never read.
        if( "POST".equals( request.getMethod() ) )
        {
            this.connection.setDoOutput( true );
            // isXml picks between an XML content type and form encoding, both declared as UTF-8 to
            // match the bytes written below.
            this.connection.setRequestProperty( "Content-Type", request.isXml() ? "application/xml; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8" );
            this.connection.setRequestProperty( "Accept", "*/*" );
            final String body = request.getBody();
            // A POST with a null body still enables output but writes no bytes.
            if( body != null )
            {
                final OutputStream out = new BufferedOutputStream( this.connection.getOutputStream() );
                out.write( body.getBytes( "UTF-8" ) );
                out.flush();
                // The body is written and closed before getResponseCode, which is the call that
                // completes the request and reads the status.
                out.close();
            }
        }
        // 4xx and 5xx answers are read from the error stream (getInputStream throws for them), so
        // their status reaches sendRequest as a ServerResponse.
        final int statusCode = this.connection.getResponseCode();
        this.inputStream = new BufferedInputStream( statusCode >= 400 ? this.connection.getErrorStream() : this.connection.getInputStream() );
        return new ServerResponse( statusCode, this.inputStream );
    }
    
    @Override
    protected final void closeConnection() throws ActivationException
    {
        // The stream is closed before disconnecting; if closing fails, the exception is thrown
        // before disconnect is reached.
        if( this.inputStream != null )
        {
            try
            {
                this.inputStream.close();
            }
            catch( IOException e )
            {
                throw new ActivationException( "Unable to finalize the HTTP request.", e );
            }
        }
        if( this.connection != null )
        {
            this.connection.disconnect();
        }
    }
}
