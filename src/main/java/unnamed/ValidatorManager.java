/*
 * Installs itself as AbstractGeolocationManager.instance and answers location checks through
 * LocationHelper. isEnabled reports whether location is on, treating any error as off. locate
 * takes a fix within the timeout and tests it against the given regions.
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
        boolean locationEnabled = false;
        try
        {
            // Any exception is swallowed, leaving the result false.
            locationEnabled = LocationHelper.isLocationEnabled( this.context );
        }
        catch( Exception ex )
        {}
        return locationEnabled;
    }
    
    /**
     * Returns false when the fix's reported accuracy exceeds the accuracy asked for. Otherwise
     * returns true only if the position lies in one of the regions.
     */
    @Override
    protected final boolean locate( final int timeout, final int accuracy, final List regions ) throws LocationException
    {
        // A LocationException from the lookup propagates to the caller unchanged.
        final GeoPoint currentLocation = LocationHelper.getCurrentLocation( timeout, this.context, accuracy );
        if( currentLocation.getAccuracy() > accuracy )
        {
            return false;
        }
        final ArrayList geoRegions = new ArrayList();
        // Each element must be a LocationRegion, or the loop throws ClassCastException; each
        // element is copied field by field into a GeoRegion.
        for( final LocationRegion region : (List<LocationRegion>)regions )
        {
            geoRegions.add( new GeoRegion( region.getLatitude(), region.getLongitude(), region.getRadius(), region.getLabel() ) );
        }
        return LocationHelper.isWithinAnyRegion( currentLocation, geoRegions );
    }
}
