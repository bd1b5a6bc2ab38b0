package unnamed;

import java.util.Hashtable;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;

/**
 * Activates a DSApp instance with the server instead of the user: sends the instance's serial
 * number, its device code and the DSApp values; the answer's XFAD is the instance activation
 * message (and USERID the user's identifier), which completes the activation.
 */
public final class InstanceActivationWait extends WaitTask {

	private final String instanceId;
	private final String otp;
	private final String serialNumberHash;
	private final String encryptedServerNonce;
	private final String clientIV;

	private Hashtable answer;

	public InstanceActivationWait(ActivityListener controller, String instanceId, String otp, String serialNumberHash,
			String encryptedServerNonce, String clientIV) {
		super(controller);
		this.instanceId = instanceId;
		this.otp = otp;
		this.serialNumberHash = serialNumberHash;
		this.encryptedServerNonce = encryptedServerNonce;
		this.clientIV = clientIV;
	}

	@Override
	protected void work() throws ActivationException {
		ActivationSession session = ((ActivationFlow) AppContext.getInstance().getCurrentState()).currentStep.getSession();
		UrlMessage request = session.getServerSettings().getRequest().getParameters();
		android.support.v4.app.e.a(request, "%_SerialNumber_%", instanceId);
		android.support.v4.app.e.a(request, "%_OTP_%", otp);
		android.support.v4.app.e.a(request, "%_RegistrationIdentifier_%", serialNumberHash);
		android.support.v4.app.e.a(request, "%_Nonce_%", encryptedServerNonce);
		android.support.v4.app.e.a(request, "%_InitialVector_%", clientIV);
		answer = AbstractNetworkManager.getInstance().sendRequest(request, session);
	}

	@Override
	protected void done() throws ActivationException {
		LicenseActivationState state = (LicenseActivationState) AppContext.getInstance().getCurrentState();
		ResponseException response = ActivationProcessor.fetchSettings((String) answer.get("XFAD"));
		if (response.getCode() != 0) {
			throw new ActivationException(android.support.v4.app.e.a(state.currentStep.getInstanceContext(), response.getCode(), (byte) 1));
		}
		state.applyInstanceWithUser(response.getResponse(), (String) answer.get("USERID"));
	}
}
