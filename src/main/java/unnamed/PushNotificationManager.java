package unnamed;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.NotificationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * The app's notification manager. On a refresh it checks the notification session (an invalid one
 * is cleared by the check); a valid one makes the notified instance current, and the other
 * post-activated instances are given its notification id.
 */
public final class PushNotificationManager extends NotificationManager {

	/** Needs the loaded store: the constructor moves a stored notification into the session. */
	public static void init() {
		if (NotificationManager.instance == null) {
			NotificationManager.instance = new PushNotificationManager();
		}
	}

	@Override
	protected void handleNotification() {
		if (!isSessionValid()) {
			return;
		}
		final String serial = (String) ContextDataManager.get(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.NOTIFICATION);
		for (final LicenseInstance instance : StorageManager.getInstance().getStore().getInstances()) {
			if (instance.isInitialized() && serial.equalsIgnoreCase(StorageManager.wrapInstance(instance).getSerialNumber())) {
				AppContext.getInstance().setCurrentInstance(instance);
				if (!CryptoUtils.isEmpty(instance.getNotifId())) {
					notifyOthers(instance.getNotifId());
				}
				return;
			}
		}
	}
}
