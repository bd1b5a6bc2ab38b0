package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;

/**
 * The wait while the location check runs: shows the wait dialog, waits off the UI thread until
 * the check is no longer running (status 0), then goes on with the current state.
 */
public final class GeolocationWait {
	private final ActivityListener controller;

	public GeolocationWait(final ActivityListener controller) {
		this.controller = controller;
	}

	public final void show(final String taskName, final String message, final String messageKey) {
		this.controller.showMessage(new DialogModel(message));
		final Thread worker = new Thread(() -> {
			try {
				while (AbstractGeolocationManager.getInstance().getStatus() == 0) {
					Thread.sleep(100L);
				}
			} catch (InterruptedException e) {
				return;
			} finally {
				this.controller.dismissProgressDialog();
			}
			AppContext.getInstance().getCurrentState().refresh();
		}, taskName);
		worker.start();
	}
}
