package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;

/**
 * An instance of the licence file, shown after a replacement was declined: code 0 returns home, any
 * other code starts the licence activation over.
 */
public final class InstanceActivationState extends ActivationStateBase {

	private final int descriptorIndex;

	public InstanceActivationState(ActivityListener controller, int descriptorIndex) {
		super(controller);
		this.descriptorIndex = descriptorIndex;
	}

	@Override
	protected void proceed() {
		controller.launchView(android.support.v4.app.AppHelpers.licenseInstanceScreen((InstanceDescriptor) AbstractFlowManager.getActiveKeys()
				.getLicenseFile().getInstanceDescriptors().get(descriptorIndex)));
	}

	@Override
	public void onAction(int action) {
		if (action == 0) {
			clearSession();
			try {
				AppContext.getInstance().showHome();
			} catch (ActivationException e) {
				controller.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
			}
		} else {
			LicenseActivationState state = new LicenseActivationState(controller);
			AppContext.getInstance().setState(state);
			state.restart();
		}
	}
}
