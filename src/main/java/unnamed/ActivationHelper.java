/*
 * Carries out activation for whichever ActivationFlow is AppContext's current state. Most helpers
 * read the flow's current step for texts and validate inputs, then call an AppHelpers activation
 * routine with the policy's static data and the current key, check the result and pass it to
 * processResult. Variants cover serial suffix and code, a full activation data string, and
 * biometric unlocking; activateFromServerData only validates server data and stores it in
 * ContextDataManager for later steps. The flow's failed flag is set on password validation
 * failures and on four result codes. buildTemplateParams fills the session's server request
 * parameters.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.BiometricsManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.Hashtable;
import java.util.List;

/**
 * validatePassword, validateSerialNumber, validateChallenge, isValidData and processResult are
 * called unqualified and come from ActivationBase.
 */
public class ActivationHelper extends ActivationBase {

    /**
     * Key type 2 is used when the instance's fingerprint version is 4 and 1 otherwise, so version
     * 3 gives 1. The result is checked against the given messages, processed with a null password,
     * and its label returned as the OTP.
     */
    public static String generateOtp(final MessageBundle messages, final ActivationMessage startOtpMessage) throws ActivationException {
        final byte keyType = (byte) (AppContext.getInstance().getCurrentInstance().getFingerprintVersion() == 4 ? 2 : 1);
        final LabeledDataResult generatedOtpMessage = android.support.v4.app.AppHelpers.activateLicense(startOtpMessage,
                AbstractFlowManager.getActiveKeys().getPolicy().getStaticData(), AbstractKeyManager.getInstance().getCurrentKey(), keyType,
                StorageManager.getInstance().getStore().getTimestamp(false));
        android.support.v4.app.AppHelpers.checkResult(messages, generatedOtpMessage, true, 0, (byte) 0);
        processResult(generatedOtpMessage, null);
        return generatedOtpMessage.getLabel();
    }

    /**
     * Unlike activateWithCredentials, this validates nothing before the call, passes the suffix
     * unchanged and passes null in the activation password slot.
     */
    public static void requestActivation(final String serialSuffix, final String password, final String userIdentifier, final String activationCode, final String extraData) throws ActivationException {
        final ActivationFlow flow = (ActivationFlow) AppContext.getInstance().getCurrentState();
        final MessageBundle messages = flow.currentStep.getMessages();
        final ByteDataResult response = android.support.v4.app.AppHelpers.activateSerial(AbstractFlowManager.getActiveKeys().getPolicy().getStaticData(), serialSuffix, activationCode, extraData, null, password,
                AbstractKeyManager.getInstance().getCurrentKey(), AppContext.getInstance().getCurrentInstance().getInstanceId());
        // The flag is set before checkResult, which may throw, so the failure stays recorded on
        // the flow when the exception propagates.
        if (response.getCode() == -4027 || response.getCode() == -4026 || response.getCode() == -4025 || response.getCode() == -4028) {
            flow.failed = true;
        }
        // Result -4023 removes the stored activation code and serial number from the shared
        // context, so later reads of those types find nothing.
        if (response.getCode() == -4023) {
            ContextDataManager.remove(ContextDataManager.Type.ACTIVATION_CODE);
            ContextDataManager.remove(ContextDataManager.Type.SERIAL_NUMBER);
        }
        android.support.v4.app.AppHelpers.checkResult(messages, response, false, 0, (byte) 0);
        if (!CryptoUtils.isEmpty(userIdentifier)) {
            AppContext.getInstance().getCurrentInstance().setUserIdentifier(userIdentifier);
        }
        processResult(response, password);
    }


    /**
     * Runs biometric authentication when enabled, then validates the password and activates the
     * current instance. Result 1 from the prompt throws ActivationException and result 2 throws
     * ActivationAbortException.
     */
    public static void authenticateWithBiometrics(final ActivationContext step, final ActivationMessage activationMessage, String password, final String passwordConfirmation, final String userIdentifier) throws ActivationException, ActivationAbortException {
        final InstanceContext instanceContext = step.getInstanceContext();
        final InstanceWrapper item = StorageManager.getCurrentStorageItem();
        // With biometrics the password argument is replaced by a stored value. When an activated
        // instance exists, the value is read under the serial of the first instance holding a
        // biometric key, or the current serial when none does, then copied to the current serial,
        // and the instance is marked asked and used and saved.
        if (android.support.v4.app.AppHelpers.isBiometricUsed()) {
            final int result = BiometricsManager.getInstance().identify(instanceContext.getMessage("BiometricDescriptionMessage").getText());
            if (result == 1) {
                throw new ActivationException(instanceContext.getErrorMessage("BiometricAuthenticationFailed").getText());
            }
            if (result == 2) {
                throw new ActivationAbortException();
            }
            if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {
                final List<LicenseInstance> instances = StorageManager.getInstance().getStore().getInstances();
                String serial = item.getSerialNumber();
                // Prefer the serial of an instance that already holds a biometric key
                for (final LicenseInstance instance : instances) {
                    final InstanceWrapper instanceItem = StorageManager.wrapInstance(instance);
                    if (instanceItem != null && instanceItem.hasBiometricKey()) {
                        serial = instanceItem.getSerialNumber();
                        break;
                    }
                }
                password = BiometricsManager.getInstance().getStoredValue(serial);
                BiometricsManager.getInstance().storeValue(item.getSerialNumber(), password);
                AppContext.getInstance().getCurrentInstance().setBiometricAsked(true);
                AppContext.getInstance().getCurrentInstance().setBiometricUsed(true);
                StorageManager.getInstance().saveStorage();
            }
            else {
                password = BiometricsManager.getInstance().getStoredValue(item.getSerialNumber());
            }
        }
        // failed is cleared and set again only if the password checks throw; the shared-password
        // check runs only when another activated instance exists.
        final ActivationFlow flow = (ActivationFlow) AppContext.getInstance().getCurrentState();
        flow.failed = false;
        try {
            validatePassword(item, password, passwordConfirmation, step.getMessages());
            if (android.support.v4.app.AppHelpers.hasOtherActivatedInstance()) {
                android.support.v4.app.AppHelpers.checkSharedPassword(password, instanceContext, false);
            }
        }
        catch (ActivationException ex) {
            flow.failed = true;
            throw ex;
        }
        // Activation uses the current instance's getSv and getDv values together with the given
        // activation message.
        final ByteDataResult response = android.support.v4.app.AppHelpers.activateInstance(AppContext.getInstance().getCurrentInstance().getSv(),
                AppContext.getInstance().getCurrentInstance().getDv(), activationMessage, password, AbstractKeyManager.getInstance().getCurrentKey());
        if (response.getCode() == -4027 || response.getCode() == -4026 || response.getCode() == -4025 || response.getCode() == -4028) {
            flow.failed = true;
        }
        // Checked against the instance context's texts rather than the step messages used by the
        // other helpers.
        android.support.v4.app.AppHelpers.checkResult(instanceContext, response, true, 0, (byte) 1);
        if (!CryptoUtils.isEmpty(userIdentifier)) {
            AppContext.getInstance().getCurrentInstance().setUserIdentifier(userIdentifier);
        }
        processResult(response, password);
    }

    /**
     * Validates in a fixed order and stops at the first failure: password and confirmation, suffix
     * when the item needs one, the rebuilt serial, activation code, activation password rules,
     * user identifier, then the challenge. Only after all of these does activateSerial run.
     */
    public static void activateWithCredentials(final String serialSuffix, final String activationCode, final String activationPassword, final String userIdentifier, final String extraData, final String challenge, final String password, final String passwordConfirmation) throws ActivationException {
        final ActivationPolicy policy = AbstractFlowManager.getActiveKeys().getPolicy();
        final ActivationFlow flow = (ActivationFlow) AppContext.getInstance().getCurrentState();
        final MessageBundle messages = flow.currentStep.getMessages();
        final MessageBundle errorMessages = flow.currentStep.getMessages();
        final InstanceWrapper item = StorageManager.getCurrentStorageItem();
        String optionalData;
        // Extra data is sent only when the step's settings are enabled; otherwise null goes out in
        // its place.
        if (!messages.getSettings().isEnabled()) {
            optionalData = null;
        }
        else {
            optionalData = extraData;
        }
        flow.failed = false;
        try {
            validatePassword(item, password, passwordConfirmation, errorMessages);
        }
        catch (ActivationException ex) {
            flow.failed = true;
            throw ex;
        }
        if (item.requiresSuffix() && CryptoUtils.isEmpty(serialSuffix)) {
            throw new ActivationException("SerialNumberSuffixEmpty", messages.getErrorMessage("SerialNumberSuffixEmpty").getText());
        }
        final String suffix;
        // A 10-character suffix loses its first 3 characters, so "ABC1234567" becomes "1234567".
        // Shorter or longer suffixes are kept whole, and a missing one fails the serial check.
        if (serialSuffix != null && serialSuffix.length() == 10) {
            suffix = serialSuffix.substring(3);
        }
        else {
            suffix = serialSuffix;
        }
        // The serial keeps the first 3 characters of the stored item's serial, so a stored
        // "XYZ0000000" with suffix "1234567" is checked as "XYZ1234567".
        final String serial = item.getSerialNumber().substring(0, 3) + suffix;
        validateSerialNumber(serial, messages);
        if (CryptoUtils.isEmpty(activationCode)) {
            throw new ActivationException("ActivationCodeEmpty", messages.getErrorMessage("ActivationCodeEmpty").getText());
        }
        if (messages.isPasswordRequired()) {
            if (CryptoUtils.isEmpty(activationPassword)) {
                throw new ActivationException("ActivationPasswordEmpty", messages.getErrorMessage("ActivationPasswordEmpty").getText());
            }
            if (messages.isPasswordStrict() && !android.support.v4.app.AppHelpers.isStrictAlphanumeric(activationPassword)) {
                throw new ActivationException("ActivationPasswordInvalid", messages.getErrorMessage("ActivationPasswordInvalid").getText());
            }
        }
        if (policy.isUserIdentifierRequired() && CryptoUtils.isEmpty(userIdentifier)) {
            throw new ActivationException("UserIdentifierEmpty", errorMessages.getErrorMessage("UserIdentifierEmpty").getText());
        }
        validateChallenge(item, challenge);
        final ByteDataResult response = android.support.v4.app.AppHelpers.activateSerial(AbstractFlowManager.getActiveKeys().getPolicy().getStaticData(), suffix, activationCode, optionalData, activationPassword, password,
                AbstractKeyManager.getInstance().getCurrentKey(), AppContext.getInstance().getCurrentInstance().getInstanceId());
        if (response.getCode() == -4027 || response.getCode() == -4026 || response.getCode() == -4025 || response.getCode() == -4028) {
            flow.failed = true;
        }
        // Whether checkResult treats a password as involved follows the step's password-required
        // flag.
        android.support.v4.app.AppHelpers.checkResult(messages, response, messages.isPasswordRequired(), 0, (byte) 0);
        // Unlike the other helpers, the user identifier is stored only when the policy requires
        // one.
        if (!CryptoUtils.isEmpty(userIdentifier) && policy.isUserIdentifierRequired()) {
            AppContext.getInstance().getCurrentInstance().setUserIdentifier(userIdentifier);
        }
        processResult(response, password);
    }

    /**
     * Validates server-supplied activation data and records it for later steps without making an
     * activation call. Values come from the table under XFAD, CHALLENGE, XERC and USERID; only
     * XFAD is mandatory and must pass isValidData.
     */
    public static void activateFromServerData(final Hashtable serverData, final String instanceId) throws ActivationException {
        final ActivationFlow flow = (ActivationFlow) AppContext.getInstance().getCurrentState();
        final MessageBundle messages = flow.currentStep.getMessages();
        final String activationData = (String) serverData.get("XFAD");
        if (CryptoUtils.isEmpty(activationData)) {
            throw new ActivationException("ActivationDataMissing", messages.getErrorMessage("ActivationDataMissing").getText());
        }
        if (!isValidData(activationData)) {
            throw new ActivationException("ActivationDataInconsistent", messages.getErrorMessage("ActivationDataInconsistent").getText());
        }
        InstanceWrapper item;
        try {
            item = new InstanceWrapper(activationData);
            // The checked serial is the item's first 3 characters plus the suffix parsed from the
            // same activation data.
            final String serial = item.getSerialNumber().substring(0, 3) + InstanceWrapper.getSuffix(activationData);
            validateSerialNumber(serial, messages);
        }
        catch (ParseException ex) {
            // A parse failure is rethrown as ActivationException with its code wrapped in a
            // ByteDataResult, and the ParseException kept as the cause.
            throw new ActivationException(android.support.v4.app.AppHelpers.errorMessage(messages, new ByteDataResult(ex.code), 0), ex);
        }
        final String challenge = (String) serverData.get("CHALLENGE");
        validateChallenge(item, challenge);
        // The instance ID is stored and saved before the context entries are put.
        AppContext.getInstance().getCurrentInstance().setInstanceId(instanceId);
        StorageManager.getInstance().saveStorage();
        final String erc = (String) serverData.get("XERC");
        final String userId = (String) serverData.get("USERID");
        // Optional values are put only when non-empty, all tagged with the server origin, which
        // fetchCodes and advanceFlow consult when input 11 holds no challenge.
        ContextDataManager.put(activationData, ContextDataManager.Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);
        if (!CryptoUtils.isEmpty(erc)) {
            ContextDataManager.put(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SERVER);
        }
        if (!CryptoUtils.isEmpty(userId)) {
            ContextDataManager.put(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        }
        if (!CryptoUtils.isEmpty(challenge)) {
            ContextDataManager.put(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SERVER);
        }
    }

    /**
     * Fills placeholders in the current session's request parameters and returns the object
     * obtained from getParameters. forceTemplate, or an XML request with a template value, goes
     * through ActivationTemplates.fill with that force flag; otherwise tokens are replaced one at
     * a time. The challenge token is replaced in every case, with an empty string when there is no
     * challenge.
     */
    public static UrlMessage buildTemplateParams(final String code, final String challenge, final String templateValue, final String templateOption, final boolean forceTemplate) {
        final UrlMessage parameters = ((ActivationFlow) AppContext.getInstance().getCurrentState()).currentStep.getSession().getServerSettings().getRequest().getParameters();
        if (forceTemplate) {
            ActivationTemplates.fill(parameters, code, templateValue, templateOption, true);
        }
        else if (android.support.v4.app.AppHelpers.isXmlRequest() && templateValue != null) {
            ActivationTemplates.fill(parameters, code, templateValue, templateOption, false);
        }
        else {
            final ActivationSession session = ((ActivationFlow) AppContext.getInstance().getCurrentState()).currentStep.getSession();
            // Registration identifier and serial are always substituted; the user identifier only
            // when set, and the same code fills the derivation code token when the session uses
            // one and the OTP token when present.
            android.support.v4.app.AppHelpers.replaceToken(parameters, "%_RegistrationIdentifier_%", AppContext.getInstance().getCurrentInstance().getRegistrationIdentifier());
            android.support.v4.app.AppHelpers.replaceToken(parameters, "%_SerialNumber_%", StorageManager.getCurrentStorageItem().getSerialNumber());
            final String userIdentifier = AppContext.getInstance().getCurrentInstance().getUserIdentifier();
            if (!CryptoUtils.isEmpty(userIdentifier)) {
                android.support.v4.app.AppHelpers.replaceToken(parameters, "%_UserIdentifier_%", userIdentifier);
            }
            if (session.usesDerivationCode()) {
                android.support.v4.app.AppHelpers.replaceToken(parameters, "%_DerivationCode_%", code);
            }
            if (android.support.v4.app.AppHelpers.containsToken(parameters, "%_OTP_%")) {
                android.support.v4.app.AppHelpers.replaceToken(parameters, "%_OTP_%", code);
            }
        }
        if (CryptoUtils.isEmpty(challenge)) {
            android.support.v4.app.AppHelpers.replaceToken(parameters, "%_Challenge_%", "");
        }
        else {
            android.support.v4.app.AppHelpers.replaceToken(parameters, "%_Challenge_%", challenge);
        }
        return parameters;
    }

    /**
     * Activates from a full activation data string. It is parsed first, and a parse failure is
     * rethrown as ActivationException carrying the parse code. Then the password and, when the
     * policy requires it, the user identifier are checked before activateFromData runs.
     */
    public static void activateWithIdentifier(final String password, final String passwordConfirmation, final String userIdentifier, final String activationData, final String registrationCode, final String activationCode, final String extraData) throws ActivationException {
        final ActivationFlow flow = (ActivationFlow) AppContext.getInstance().getCurrentState();
        final MessageBundle messages = flow.currentStep.getMessages();
        final MessageBundle errorMessages = flow.currentStep.getMessages();
        InstanceWrapper item;
        try {
            item = new InstanceWrapper(activationData);
        }
        catch (ParseException ex) {
            throw new ActivationException(android.support.v4.app.AppHelpers.errorMessage(messages, new ByteDataResult(ex.code), 0), ex);
        }
        flow.failed = false;
        try {
            validatePassword(item, password, passwordConfirmation, errorMessages);
        }
        catch (ActivationException ex) {
            flow.failed = true;
            throw ex;
        }
        if (AbstractFlowManager.getActiveKeys().getPolicy().isUserIdentifierRequired() && CryptoUtils.isEmpty(userIdentifier)) {
            throw new ActivationException("UserIdentifierEmpty", errorMessages.getErrorMessage("UserIdentifierEmpty").getText());
        }
        final ByteDataResult response = android.support.v4.app.AppHelpers.activateFromData(activationData, registrationCode, activationCode, extraData, password, AbstractKeyManager.getInstance().getCurrentKey(),
                AppContext.getInstance().getCurrentInstance().getInstanceId());
        if (response.getCode() == -4027 || response.getCode() == -4026 || response.getCode() == -4025 || response.getCode() == -4028) {
            flow.failed = true;
        }
        // This checkResult overload also receives the activation data string.
        android.support.v4.app.AppHelpers.checkResult(messages, response, true, activationData, 0, (byte) 0);
        if (!CryptoUtils.isEmpty(userIdentifier)) {
            AppContext.getInstance().getCurrentInstance().setUserIdentifier(userIdentifier);
        }
        processResult(response, password);
    }
}
