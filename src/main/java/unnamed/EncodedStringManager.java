/*
 * Installs itself as AbstractDeviceIdentifierManager.instance and supplies that base class's salt:
 * the value AppHelpers.hiddenString returns for two fixed hex literals, computed again on each
 * call.
 */
package unnamed;

import android.support.v4.app.AppHelpers;

import com.cyvevex.dp4mobile.common.managers.AbstractDeviceIdentifierManager;

public final class EncodedStringManager
extends AbstractDeviceIdentifierManager
{
    public static void init()
    {
        AbstractDeviceIdentifierManager.instance = new EncodedStringManager();
    }
    
    @Override
    protected final String getSalt() throws ActivationException
    {
        return AppHelpers.hiddenString( "58630CF0762FE433C15B2628463F0994", "C03AFAE5A638C291071C0926D44F55424F6E58CF2D3D41480C7A6A1109B584BAAEB7B3BE71877F2C8CE8A6AFB48D66FF7B13E81E8F35C045A529443E173F4067" );
    }
}
