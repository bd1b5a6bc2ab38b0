package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;

/**
 * Waits until the running geolocation check has an outcome, then goes on with the current state.
 */
public final class GeolocationWait extends WaitTask {

	public GeolocationWait(ActivityListener controller) {
		super(controller);
	}

	@Override
	protected void work() throws ActivationException {
		try {
			while (AbstractGeolocationManager.getInstance().getStatus() == 0) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected void done() {
		AppContext.getInstance().getCurrentState().refresh();
	}
}
