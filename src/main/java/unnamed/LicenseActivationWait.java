package unnamed;

import java.util.Hashtable;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

/**
 * Asks the activation server for the licence of a registration ID and authorization code (and
 * activation password): the answer's XFAD is the licence activation message, DSAPPNONCE and
 * DSAPPIV the DSApp values of the instance activation. The message then activates the instance.
 */
public final class LicenseActivationWait extends WaitTask {

	private final String registrationId;
	private final String authorizationCode;
	private final String activationPassword;

	private Hashtable answer;

	public LicenseActivationWait(ActivityListener controller, String registrationId, String authorizationCode,
			String activationPassword) {
		super(controller);
		this.registrationId = registrationId;
		this.authorizationCode = authorizationCode;
		this.activationPassword = activationPassword;
	}

	@Override
	protected void work() throws ActivationException {
		answer = sendStepRequest("%_RegistrationIdentifier_%", registrationId, "%_AuthorizationCode_%", authorizationCode,
				"%_ActivationPassword_%", activationPassword);
	}

	@Override
	protected void done() throws ActivationException {
		LicenseActivationState state = (LicenseActivationState) AppContext.getInstance().getCurrentState();
		MessageBundle messages = state.currentStep.getMessages();
		MessageResult response = ActivationProcessor.fetchSettings((String) answer.get("XFAD"));
		if (response.getCode() != 0) {
			throw new ActivationException(android.support.v4.app.AppHelpers.statusMessage(messages, response.getCode(), (byte) 0));
		}
		AppContext.getInstance().getCurrentInstance().setRegistrationIdentifier(registrationId);
		ContextDataManager.put(answer.get("DSAPPNONCE"), ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE, ContextDataManager.Origin.SERVER);
		ContextDataManager.put(answer.get("DSAPPIV"), ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR, ContextDataManager.Origin.SERVER);
		state.applyInstance(response.getResponse());
	}
}
