/*
 * Installs itself as AbstractKeyManager.instance and supplies that base class's keys. The base key
 * joins the Android ID and the install ID. The primary key is AppHelpers.deviceBoundKey applied to
 * a hiddenString value and the current activity, and the secondary key is that same value.
 */
package unnamed;

import android.support.v4.app.AppHelpers;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;

public final class DeviceInfoManager
extends AbstractKeyManager
{
    public static void init()
    {
        AbstractKeyManager.instance = new DeviceInfoManager();
    }
    
    @Override
    protected final String getBaseKey()
    {
        // The two IDs are joined with no separator, so "ab" and "cd" give "abcd".
        return new StringBuffer().append( DPMobileApplication.getAndroidId() ).append( DPMobileApplication.getInstallId() ).toString();
    }
    
    @Override
    protected final String getPrimaryKey() throws ActivationException
    {
        return AppHelpers.deviceBoundKey( AppHelpers.hiddenString( "BF3E6C7121ADF171581A5C4355A5EFC4", "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B" ), DPMobileApplication.getActivity() );
    }
    
    @Override
    protected final String getSecondaryKey() throws ActivationException
    {
        // Recomputed on every call rather than cached, so each call repeats the device binding.
        return this.getPrimaryKey();
    }
}
