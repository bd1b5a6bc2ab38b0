/*
 * Answers location checks for AbstractGeolocationManager through LocationHelper and installs
 * itself as that manager's shared instance through init.
 */
package unnamed;

import android.content.Context;

import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;

import java.util.ArrayList;
import java.util.List;

public final class ValidatorManager
extends AbstractGeolocationManager
{
    private final Context context;
    
    public static void init( final Context context )
    {
        AbstractGeolocationManager.instance = new ValidatorManager( context );
    }
    
    private ValidatorManager( final Context context )
    {
        this.context = context;
    }
    
    @Override
    protected final boolean isEnabled()
    {
        // Any exception from LocationHelper counts as location being off.
        boolean locationEnabled = false;
        try
        {
            locationEnabled = LocationHelper.isLocationEnabled( this.context );
        }
        catch( Exception ex )
        {}
        return locationEnabled;
    }
    
    @Override
    protected final boolean locate( final int n, final int n2, final List list ) throws LocationException
    {
        final GeoPoint currentLocation = LocationHelper.getCurrentLocation( n, this.context, n2 );
        // n2 is passed to getCurrentLocation and also serves as the accuracy limit. With n2 = 50,
        // a fix with accuracy 80 returns false before any region is checked.
        if( currentLocation.getAccuracy() > n2 )
        {
            return false;
        }
        final ArrayList list2 = new ArrayList();
        // Entries must be LocationRegion objects; each is copied field by field into a GeoRegion
        // for isWithinAnyRegion.
        for( final LocationRegion next : (List<LocationRegion>)list )
        {
            list2.add( new GeoRegion( next.getLatitude(), next.getLongitude(), next.getRadius(), next.getLabel() ) );
        }
        return LocationHelper.isWithinAnyRegion( currentLocation, list2 );
    }
}
