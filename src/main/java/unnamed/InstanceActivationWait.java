package unnamed;

import java.util.Hashtable;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.dp4mobile.common.managers.AppContext;

/**
 * Activates a DSApp instance with the server instead of the user: sends the instance's serial
 * number, its device code and the DSApp values; the answer's XFAD is the instance activation
 * message (and USERID the user's identifier), which completes the activation.
 */
public final class InstanceActivationWait extends WaitTask {

	private final String serialNumber;
	private final String otp;
	private final String registrationIdentifier;
	private final String encryptedServerNonce;
	private final String clientIV;

	private Hashtable answer;

	public InstanceActivationWait(ActivityListener controller, String serialNumber, String otp, String registrationIdentifier,
			String encryptedServerNonce, String clientIV) {
		super(controller);
		this.serialNumber = serialNumber;
		this.otp = otp;
		this.registrationIdentifier = registrationIdentifier;
		this.encryptedServerNonce = encryptedServerNonce;
		this.clientIV = clientIV;
	}

	@Override
	protected void work() throws ActivationException {
		answer = sendStepRequest("%_SerialNumber_%", serialNumber, "%_OTP_%", otp, "%_RegistrationIdentifier_%", registrationIdentifier,
				"%_Nonce_%", encryptedServerNonce, "%_InitialVector_%", clientIV);
	}

	@Override
	protected void done() throws ActivationException {
		LicenseActivationState state = (LicenseActivationState) AppContext.getInstance().getCurrentState();
		MessageResult response = ActivationProcessor.fetchSettings((String) answer.get("XFAD"));
		if (response.getCode() != 0) {
			throw new ActivationException(android.support.v4.app.AppHelpers.statusMessage(state.currentStep.getInstanceContext(), response.getCode(), (byte) 1));
		}
		state.applyInstanceWithUser(response.getResponse(), (String) answer.get("USERID"));
	}
}
