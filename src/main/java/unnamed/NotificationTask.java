package unnamed;

import android.os.AsyncTask;

import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * Gives an instance the new notification id after a short delay, off the UI thread, and saves the
 * store. (The configuration holds no request for telling the server, so nothing is sent.)
 */
public final class NotificationTask extends AsyncTask {
	private final LicenseInstance instance;
	private final String notifId;
	private final int delayMillis;

	public NotificationTask(final LicenseInstance instance, final String notifId, final int delayMillis) {
		this.instance = instance;
		this.notifId = notifId;
		this.delayMillis = delayMillis;
	}

	@Override
	protected Object doInBackground(final Object[] params) {
		try {
			Thread.sleep(this.delayMillis);
			this.instance.setNotifId(this.notifId);
			StorageManager.getInstance().saveStorage();
		} catch (InterruptedException e) {
		}
		return null;
	}
}
