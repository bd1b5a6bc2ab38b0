/*
 * Installs itself as AbstractFlowManager.instance and serves XML profiles from the app assets.
 * Authenticated names and streams come from the xmldpplus folder, default ones from the xml
 * folder. Profile names are the folder entries ending in .xml, and any failure while listing or
 * opening is rethrown as ActivationException with the original cause. getLanguageCode turns the
 * default locale into a language code, adding the country when there is one.
 */
package unnamed;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public final class XmlProfileManager
extends AbstractFlowManager
{
    @Override
    protected final List getAuthenticatedResourceNames() throws ActivationException
    {
        return getDpPlusProfiles();
    }
    
    @Override
    protected final List getDefaultResourceNames() throws ActivationException
    {
        return getProfiles();
    }
    
    public static void init()
    {
        AbstractFlowManager.instance = new XmlProfileManager();
    }
    
    @Override
    protected final InputStream openAuthenticatedResource( final String name ) throws ActivationException
    {
        try
        {
            // The name is appended to the folder as given, so it should be a bare entry name such
            // as the listing returns; the stream is handed to the caller open.
            return DPMobileApplication.getAssetManager().open( "xmldpplus/" + name );
        }
        catch( Exception cause )
        {
            throw new ActivationException( "Unable to open the selected DP PLUS profile.", cause );
        }
    }
    
    private Vector getDpPlusProfiles() throws ActivationException
    {
        try
        {
            return listXmlFiles( "xmldpplus" );
        }
        catch( Exception cause )
        {
            throw new ActivationException( "Unable to parse the DP PLUS profile list.", cause );
        }
    }
    
    @Override
    public final String getLanguageCode()
    {
        String languageCode = Locale.getDefault().getLanguage();
        // The country is added only when it has at least two characters: English with country US
        // gives "en-US", and an empty country gives "en".
        if( Locale.getDefault().getCountry().length() > 1 )
        {
            languageCode = languageCode + "-" + Locale.getDefault().getCountry();
        }
        return languageCode;
    }
    
    @Override
    protected final InputStream openDefaultResource( final String name ) throws ActivationException
    {
        try
        {
            return DPMobileApplication.getAssetManager().open( "xml/" + name );
        }
        catch( Exception cause )
        {
            throw new ActivationException( "Unable to open the selected profile.", cause );
        }
    }
    
    private Vector getProfiles() throws ActivationException
    {
        try
        {
            return listXmlFiles( "xml" );
        }
        catch( Exception cause )
        {
            throw new ActivationException( "Unable to parse the profile list.", cause );
        }
    }
    
    private static Vector listXmlFiles( final String folder ) throws IOException
    {
        final Vector entries = new Vector();
        // Only direct entries of the folder are listed, in the order AssetManager returns them,
        // and the match is case-sensitive, so "A.XML" is skipped.
        for( final String name : DPMobileApplication.getAssetManager().list( folder ) )
        {
            if( name.endsWith( ".xml" ) )
            {
                entries.add( name );
            }
        }
        return entries;
    }
}
