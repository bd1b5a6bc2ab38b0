package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

/**
 * This is the base class for the all the states of the activation flow.
 */
public abstract class ActivationStateBase {

	protected ActivityListener controller;

	/**
	 * Builds a new activation state.
	 * 
	 * @param listener
	 *            the activity listener, managed by the caller
	 */
	public ActivationStateBase(ActivityListener listener) {
		controller = listener;
	}

	/**
	 * restart and refresh both just call proceed.
	 */
	public void restart() {
		proceed();
	}

	/**
	 * Notifies the state that the result of the UI operation (executed in the previous
	 * step) is ready. The result argument must be interpreted solely by the concrete
	 * state.
	 * 
	 * @param result
	 *            the result of the UI operation that terminated
	 */
	public void onResult(int result) {
		// nop
	}

	/**
	 * Notifies the activity controller that the activation has been cancelled.
	 */
	public void onCancel() {

		try {

			// The session is cleared and the root shown only when AppHelpers.isOperationRunning() is false. Otherwise
			// cancelling does nothing.
			if (!android.support.v4.app.AppHelpers.isOperationRunning()) {

				clearSession();
				AppContext.getInstance().showRoot();

			}

		} catch (ActivationException e) {
			controller.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
		}

	}

	/**
	 * Clears the context data and registers the controller as listener.
	 */
	public final void clearSession() {
		// Context data is cleared before this state's controller becomes the AppContext listener.
		ContextDataManager.clear();
		AppContext.getInstance().setListener(controller);
	}

	public final void setController(ActivityListener listener) {
		controller = listener;
	}

	public final ActivityListener getController() {
		return controller;
	}
	
	/**
	 * Proceeds with the current operation.
	 */
	public final void refresh() {
		proceed();
	}

	/**
	 * Checks geolocation: shows a wait screen while the location is not available yet,
	 * otherwise proceeds.
	 */
	public final void checkGeolocation() {

		// Status 0 shows the geolocation wait screen. Any other status proceeds at once.
		if (AbstractGeolocationManager.getInstance().getStatus() == 0) {

			GeolocationWait wait = new GeolocationWait(controller);

			String messageKey = "GeolocationWaitMessage";

			String message = AbstractFlowManager.getActiveKeys().getPolicy().getMessage(messageKey).getText();
			wait.show(GeolocationWait.class.getName(), message, messageKey);

		} else {
			proceed();
		}
	}

	/**
	 * Proceeds with the current operation.
	 */
	protected abstract void proceed();

	/**
	 * Action codes are interpreted only by the concrete state.
	 */
	public abstract void onAction(int action);
	
}
