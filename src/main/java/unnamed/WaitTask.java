package unnamed;

import java.util.Hashtable;

import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;

/**
 * The wait screens' common part: the progress dialog shows the message while the work runs off the
 * UI thread; then the dialog goes and the flow goes on, or the error is shown on its error screen.
 * While it runs, the current activation flow's activationRunning is set, so cancelling it (LicenseActivationState.onCancel)
 * drops the result.
 */
public abstract class WaitTask {

	protected final ActivityListener controller;

	protected WaitTask(ActivityListener controller) {
		this.controller = controller;
	}

	/** Starts the work under the task's name; messageKey names the message in the configuration. */
	public final void show(String taskName, final String message, String messageKey) {
		final ActivationStateBase state = AppContext.getInstance().getCurrentState();
		final ActivationFlow flow = state instanceof ActivationFlow ? (ActivationFlow) state : null;
		if (flow != null) {
			flow.activationRunning = true;
		}
		// Counted as a running operation: cancelling is ignored meanwhile (AppHelpers.isOperationRunning()).
		AppContext.getInstance().beginOperation();
		new Thread(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					controller.showMessage(new DialogModel(message));
					work();
					ok = true;
				} catch (ActivationException ex) {
					controller.dismissProgressDialog();
					if (flow != null) {
						flow.activationRunning = false;
					}
					controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
				} finally {
					AppContext.getInstance().endOperation();
				}
				// A cancelled activation drops the result.
				if (ok) {
					controller.dismissProgressDialog();
				}
				if (ok && (flow == null || flow.activationRunning)) {
					if (flow != null) {
						flow.activationRunning = false;
					}
					try {
						done();
					} catch (ActivationException ex) {
						controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
					}
				}
			}
		}, taskName).start();
	}

	/** The work off the UI thread, while the dialog shows. */
	protected abstract void work() throws ActivationException;

	/** Goes on with the flow once the dialog is gone. */
	protected abstract void done() throws ActivationException;

	/** Fills the current step's request template with token/value pairs and sends it to the activation server. */
	protected static Hashtable sendStepRequest(String... tokensAndValues) throws ActivationException {
		ActivationSession session = ((ActivationFlow) AppContext.getInstance().getCurrentState()).currentStep.getSession();
		UrlMessage request = session.getServerSettings().getRequest().getParameters();
		for (int i = 0; i < tokensAndValues.length; i += 2) {
			android.support.v4.app.AppHelpers.replaceToken(request, tokensAndValues[i], tokensAndValues[i + 1]);
		}
		return AbstractNetworkManager.getInstance().sendRequest(request, session);
	}
}
