package unnamed;

import java.util.Hashtable;

import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * Sends the activation step's filled request to the activation server. Before the instance is
 * activated, the answer carries its activation data (XFAD), which the serial activation then
 * completes with the password; after, the answer confirms the instance's first code.
 */
public final class OnlineWaitDialog extends WaitTask {

	private final UrlMessage request;

	private Hashtable answer;

	public OnlineWaitDialog(ActivityListener controller, UrlMessage request) {
		super(controller);
		this.request = request;
	}

	@Override
	protected void work() throws ActivationException {
		ActivationFlow flow = (ActivationFlow) AppContext.getInstance().getCurrentState();
		answer = AbstractNetworkManager.getInstance().sendRequest(request, flow.currentStep.getSession());
	}

	@Override
	protected void done() throws ActivationException {
		ActivationFlow flow = (ActivationFlow) AppContext.getInstance().getCurrentState();
		LicenseInstance instance = AppContext.getInstance().getCurrentInstance();
		if (instance.getDv() == null) {
			ActivationHelper.activateFromServerData(answer, instance.getInstanceId());
			controller.launchView(SerialActivationState.passwordScreen(flow.currentStep, 13));
		} else {
			instance.setPostAct(true);
			flow.removeDuplicateInstance();
			StorageManager.getInstance().saveStorage();
			flow.clearSession();
			AppContext.getInstance().showHome();
		}
	}
}
