/*
 * Installs a single AppSecurityManager as AppContext.instance to act as the platform side of that
 * base class. show, hide and reset each return at once and hand the work to a one-shot AsyncTask,
 * which calls back into the superclass implementation. It also opens URLs through an ACTION_VIEW
 * intent, reports camera support and runs root detection against a bundled asset. A lock-guarded
 * counter tracks operations in progress for beginOperation, endOperation, clearOperations and
 * tryBeginOperation, while clicks on ActionView views become show calls and a cancelled dialog
 * becomes a reset.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AppContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

public final class AppSecurityManager
extends AppContext
implements DialogInterface.OnCancelListener, View.OnClickListener
{
    /**
     * Guards count; every read and write of count in this class happens while holding it.
     */
    private ReentrantLock lock;
    /**
     * Number of operations in progress; endOperation never lowers it below zero.
     */
    private int count;
    
    public AppSecurityManager()
    {
        this.lock = new ReentrantLock();
        this.count = 0;
    }
    
    public static void init()
    {
        // Each call replaces the shared instance with a new manager whose counter starts at zero.
        AppContext.instance = new AppSecurityManager();
    }
    
    // Base implementations, run from the background tasks
    void baseShow( final int action )
    {
        // Calls the superclass directly, because calling this.show here would just start another
        // task instead of doing the work.
        super.show( action );
    }
    
    void baseHide( final int result )
    {
        super.hide( result );
    }
    
    void baseReset()
    {
        super.reset();
    }
    
    @Override
    public final void show( final int action )
    {
        // The action is wrapped in a one-element Integer array, which AsyncShowTask casts back and
        // reads at index 0 in doInBackground.
        new AsyncShowTask( this ).execute( new Integer[] { action } );
    }
    
    @Override
    public final void hide( final int result )
    {
        new AsyncHideTask( this ).execute( new Integer[] { result } );
    }
    
    @Override
    public final void reset()
    {
        new AsyncResetTask( this ).execute( new Void[0] );
    }
    
    @Override
    public final void onClick( final View view )
    {
        // Views that are not ActionView are ignored; an ActionView's action id goes through the
        // same asynchronous show path.
        if( view instanceof ActionView )
        {
            this.show( ( (ActionView)view ).getActionId() );
        }
    }
    
    @Override
    public final void onCancel( final DialogInterface dialogInterface )
    {
        // Cancelling a dialog resets asynchronously, just like a direct reset call.
        this.reset();
    }
    
    @Override
    public final String getDefaultIvrPostd()
    {
        return ",";
    }
    
    @Override
    public final String getDefaultIvrPause()
    {
        return ",";
    }
    
    @Override
    public final void openUrl( final UrlMessage request ) throws ActivationException
    {
        try
        {
            final Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setData( Uri.parse( request.getUrl() ) );
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that may
            // not be an activity.
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            // Any failure here, such as no activity able to handle the URI, is caught below and
            // rethrown with the URL in the message.
            DPMobileApplication.getActivity().startActivity( intent );
        }
        catch( Exception cause )
        {
            throw new ActivationException( "Unable to process the URL request. " + request.getUrl(), cause );
        }
    }
    
    @Override
    public final String getPlatformName()
    {
        return "dp4mob_android";
    }
    
    @Override
    public final boolean hasCamera()
    {
        return DPMobileApplication.getActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA );
    }
    
    @Override
    public final byte checkRoot() throws ActivationException
    {
        BufferedReader bufferedReader = null;
        try
        {
            try
            {
                // Lines of conf/signature are joined without separators, so lines "ab" and "cd"
                // give "abcd" for the verifier.
                bufferedReader = new BufferedReader( new InputStreamReader( DPMobileApplication.getActivity().getAssets().open( "conf/signature" ) ) );
                final StringBuilder sb = new StringBuilder();
                while( true )
                {
                    final String line = bufferedReader.readLine();
                    if( line == null )
                    {
                        break;
                    }
                    sb.append( line );
                }
                final ResultBase result = RootDetector.verify( sb.toString() );
                // Verifier code 0 maps to 1 and -4601 maps to 2; any other code raises
                // ActivationException with the result's cause.
                switch( result.getCode() )
                {
                    case 0:
                    {
                        return 1;
                    }
                    case -4601:
                    {
                        return 2;
                    }
                    default:
                    {
                        throw new ActivationException( "An error occured during Root Detection, error code: " + result.getCause() );
                    }
                }
            }
            catch( ActivationException ex )
            {
                // Rethrown unchanged so the general catch below does not wrap it a second time.
                throw ex;
            }
            catch( Exception cause )
            {
                throw new ActivationException( "An error occured during Root Detection", cause );
            }
        }
        finally
        {
            // A close failure is thrown from finally, so it replaces the value or exception the
            // try block produced.
            if( bufferedReader != null )
            {
                try
                {
                    bufferedReader.close();
                }
                catch( IOException e )
                {
                    throw new ActivationException( "An error occured during Root Detection", e );
                }
            }
        }
    }
    
    @Override
    public final void beginOperation()
    {
        this.lock.lock();
        ++this.count;
        this.lock.unlock();
    }
    
    @Override
    public final void endOperation()
    {
        this.lock.lock();
        // Extra end calls at zero do nothing: one begin followed by two ends leaves the count at
        // 0.
        if( this.count > 0 )
        {
            --this.count;
        }
        this.lock.unlock();
    }
    
    @Override
    public final void clearOperations()
    {
        this.lock.lock();
        this.count = 0;
        this.lock.unlock();
    }
    
    @Override
    public final boolean tryBeginOperation()
    {
        this.lock.lock();
        // The check and the increment happen under one lock, so two threads cannot both see zero
        // and both start; any counted operation, including one begun with beginOperation, makes
        // this return false.
        if( this.count == 0 )
        {
            ++this.count;
            this.lock.unlock();
            return true;
        }
        this.lock.unlock();
        return false;
    }
}
