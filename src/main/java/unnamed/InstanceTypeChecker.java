package unnamed;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * Tells whether an instance activation message replaces an instance already on the device.
 */
public final class InstanceTypeChecker {

	/** True when another activated stored instance has the message's serial number. */
	public static boolean isReplacement(String serialNumber) {
		for (LicenseInstance instance : StorageManager.getInstance().getStore().getInstances()) {
			if (instance != AppContext.getInstance().getCurrentInstance() && instance.getDv() != null
					&& StorageManager.wrapInstance(instance).getSerialNumber().equals(serialNumber)) {
				return true;
			}
		}
		return false;
	}
}
