package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * The checks the activation steps run on what the user typed or the server sent, and the keeping
 * of a successful SDK result in the current instance.
 */
public class ActivationBase {

	/** A challenge, when there is one, is made of decimal digits. */
	public static void validateChallenge(InstanceWrapper item, String challenge) throws ActivationException {
		if (!CryptoUtils.isEmpty(challenge) && !CryptoUtils.isDecimal(challenge)) {
			throw error("ChallengeInvalid", currentMessages());
		}
	}

	/**
	 * The password is needed only for an instance protected by one (hasLicense); then it must be
	 * given, and be typed the same twice when a confirmation is asked for.
	 */
	public static void validatePassword(InstanceWrapper item, String password, String confirmation, MessageBundle messages)
			throws ActivationException {
		if (!hasLicense(item)) {
			return;
		}
		if (CryptoUtils.isEmpty(password)) {
			throw error("PasswordEmpty", messages);
		}
		if (confirmation != null && !confirmation.equals(password)) {
			throw error("PasswordConfirmationInvalid", messages);
		}
	}

	/** A serial number is a 3-character prefix and 7 digits. */
	public static void validateSerialNumber(String serialNumber, MessageBundle messages) throws ActivationException {
		if (serialNumber == null || serialNumber.length() != 10 || !CryptoUtils.isDecimal(serialNumber.substring(3))) {
			throw error("SerialNumberInvalid", messages);
		}
	}

	/** Full activation data (XFAD) is hexadecimal text: the static vector, the serial digits and the code. */
	public static boolean isValidData(String activationData) {
		return activationData.length() > 4 && CryptoUtils.isHex(activationData);
	}

	/** True when the instance's licence, the configuration's static vector, asks for a password. */
	public static boolean hasLicense(InstanceWrapper item) {
		try {
			return item != null && ActivationMessage.parse(CryptoUtils.hexDecode(AbstractFlowManager.getActiveKeys().getPolicy()
					.getStaticData())).settings.passwordMinLength > 0;
		} catch (ProtocolException e) {
			return false;
		}
	}

	/**
	 * Keeps a successful SDK result: the new dynamic vector, and the static vector it came with (or
	 * the configuration's, for the first one), in the current instance, which is then saved under
	 * the name of the step's instance (the store keeps named instances only). The password itself
	 * is not kept.
	 */
	public static void processResult(ByteDataResult result, String password) {
		LicenseInstance instance = AppContext.getInstance().getCurrentInstance();
		if (instance.getName() == null) {
			instance.setName(((ActivationFlow) AppContext.getInstance().getCurrentState()).currentStep.getInstanceContext().getName());
		}
		if (result.getActivationCode() != null) {
			instance.setSv(result.getActivationCode());
		} else if (instance.getSv() == null) {
			instance.setSv(CryptoUtils.hexDecode(AbstractFlowManager.getActiveKeys().getPolicy().getStaticData()));
		}
		instance.setDv(result.getData());
		StorageManager.getInstance().saveStorage();
	}

	private static MessageBundle currentMessages() {
		return ((ActivationFlow) AppContext.getInstance().getCurrentState()).currentStep.getMessages();
	}

	private static ActivationException error(String key, MessageBundle messages) {
		return new ActivationException(key, messages.getErrorMessage(key).getText());
	}
}
