package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;
import java.util.List;

import unnamed.DataFieldsConfig;
import unnamed.CryptoUtils;
import unnamed.ActivationException;
import unnamed.ActivationFlow;
import unnamed.ApplicationLaunchState;
import unnamed.LicenseActivationState;
import unnamed.InstanceSelectionState;
import unnamed.SerialActivationState;
import unnamed.FlowConfiguration;
import unnamed.ActivationPolicy;
import unnamed.ActivationContext;
import unnamed.AuthenticationContext;
import unnamed.InstanceContext;
import unnamed.UrlMessage;
import unnamed.LicenseInstance;
import unnamed.ErrorModel;
import unnamed.DataFieldValidator;
import unnamed.InstanceWrapper;
import unnamed.ActivityListener;

public class DeepLinkHandler {
    private static DeepLinkHandler instance;
    /**
     * Set by initSecureChannel from the launch parameters; the three URLs are kept URL-decoded and
     * are read later by sendOtpMessage, openCancelUrl and redirectWithErrorCode.
     */
    private String successUrl;
    private String errorUrl;
    private String cancelUrl;
    private String secureMessage;

    /**
     * Handles one launch URI. ActivationExceptions raised during handling end in the catch block
     * below: a secure-channel launch redirects them to the error URL, and any other launch shows
     * them through the activity listener.
     */
    public static void handleLaunchUri(String uri) {
        boolean secureLaunch = false;
        ActivationException launchError = null;

        // A preparation failure is held rather than thrown, so the secure channel can be set up
        // first; the error is rethrown below and can then be reported through the caller's error
        // URL.
        try {
            AppContext.getInstance().prepareLaunch(true);
        }
        catch (ActivationException ex) {
            launchError = ex;
        }
        try {
            String autoLaunchAction = null;
            Hashtable kv = null;
            int protocolSeparatorlen = 3;
            int protocolSeparatorIndex = uri.indexOf("://");
            String params = uri.substring(protocolSeparatorIndex + protocolSeparatorlen); // step over ://
            String[] tokens = android.support.v4.app.AppHelpers.split(params, "?");

            // With a query part the first token is the action and the second is the query, and any
            // further tokens are ignored; without a query kv stays null.
            if (tokens.length > 1) {
                autoLaunchAction = tokens[0];
                String kvString = tokens[1];
                kv = new Hashtable();
                String[] kvTokens = android.support.v4.app.AppHelpers.split(kvString, "&");
                for (int i = 0; i < kvTokens.length; i++) {
                    String[] keyValue = android.support.v4.app.AppHelpers.split(kvTokens[i], "=");
                    // Only pairs that split into exactly a key and a value are kept. Keys are
                    // lower-cased so lookups such as "serialnumber" match any case in the link,
                    // values keep their case, and a repeated key keeps its last value.
                    if (keyValue.length == 2) {
                        kv.put(keyValue[0].toLowerCase(), keyValue[1]);
                    }
                }
            }
            else if (tokens.length == 1) {
                autoLaunchAction = tokens[0];
            }
            // If initSecureChannel throws, secureLaunch stays false and the error is shown
            // locally, because no callback URL has passed validation.
            if ("app2app_secure_channel".equalsIgnoreCase(autoLaunchAction)) {
                getInstance().initSecureChannel(kv);
                secureLaunch = true;
            }
            // Rethrown only now, after the secure-channel fields are set, so the catch block can
            // redirect it.
            if (launchError != null) {
                throw launchError;
            }

            FlowConfiguration keys = AbstractFlowManager.getActiveKeys();
            // A configuration that needs storage calls show(18) until the store is initialized; an
            // empty action also ends in show(18).
            if (keys.getSettings().isStorageRequired() && !StorageManager.getInstance().getStore().isInitialized()) {
                AppContext.getInstance().show(18);
                return;
            }
            else if (!CryptoUtils.isEmpty(autoLaunchAction)) {
                // A secure-channel launch never reaches activation matching, even if a step
                // has the same name.
                if (secureLaunch) {
                    getInstance().showSecureChannelScreen();
                    return;
                }
                ActivationPolicy policy = keys.getPolicy();
                List steps = policy.getSteps();
                // Step names match without regard to case. The first match is handled and
                // returns. When nothing matches, control falls through to autoLaunchActivation.
                for (int x = 0; x < steps.size(); x++) {
                    ActivationContext step = (ActivationContext) steps.get(x);
                    if (step.getName().equalsIgnoreCase(autoLaunchAction)) {
                        // Serial activation path. The already-activated check runs before both the
                        // online and the offline branch.
                        if (policy.isSerialActivation()) {
                            String errorString = keys.getSettings().getMessage("AutoLaunchError").getText();
                            String alreadyActivatedString = step.getMessages().getMessage("SerialNumberAlreadyActivated").getText();
                            // Activation is refused when a serial is already activated and only
                            // one instance is allowed.
                            if (android.support.v4.app.AppHelpers.isSerialActivated() && !android.support.v4.app.AppHelpers.allowsSeveralInstances()) {
                                throw new ActivationException("SerialNumberAlreadyActivated", alreadyActivatedString);
                            }
                            // Online activation reads identifier, authorization code, password and
                            // user id from the table instead of the offline fields below.
                            if (step.getMessages().isOnlineActivation()) {
                                SerialActivationState serialState = new SerialActivationState(AppContext.getInstance().getListener());
                                serialState.currentStep = step;
                                DeepLinkHandler.launchActivationWithCredentials(kv, (ActivationFlow)serialState, errorString);
                                return;
                            }
                            String challenge = null;
                            String activationCode = null;
                            String erc = null;
                            String userid = null;
                            String serialNumber = null;

                            // Missing keys leave the values null; each check below runs only on a
                            // non-empty value, so absent fields reach fillLicenseData unchecked.
                            if (kv != null) {
                                serialNumber = (String) kv.get("serialnumber");
                                activationCode = (String) kv.get("activationcode");
                                erc = (String) kv.get("erc");
                                userid = (String) kv.get("userid");
                                challenge = (String) kv.get("challenge");
                            }

                            // Upper-cased before validation, so the checked value and the value
                            // passed on are the same.
                            if (!CryptoUtils.isEmpty(erc)) {
                                erc = erc.toUpperCase();
                            }
                            // The current storage item decides whether activation code and erc are
                            // read as hex or decimal, and supplies the challenge length limit.
                            InstanceWrapper store = StorageManager.getCurrentStorageItem();
                            // The serial number must be decimal and at most 7 characters:
                            // "1234567" passes, "12345678" or "12a" fails.
                            if (!CryptoUtils.isEmpty(serialNumber)) {
                                boolean incorrect = !CryptoUtils.isDecimal(serialNumber);
                                boolean exceedsSizeLimit = serialNumber.length() > 7;
                                if (incorrect || exceedsSizeLimit) {
                                    throw new ActivationException("AutoLaunchError", errorString);
                                }
                            }                            if (!CryptoUtils.isEmpty(activationCode)) {
                                // A code in the wrong radix for the store's mode, or longer than
                                // the helper's maximum, rejects the whole link.
                                boolean incorrect = store.isHexMode() ? !CryptoUtils.isHex(activationCode) : !CryptoUtils.isDecimal(activationCode);
                                boolean exceedsSizeLimit = activationCode.length() > android.support.v4.app.AppHelpers.maxActivationCodeLength();
                                if (incorrect || exceedsSizeLimit) {
                                    throw new ActivationException("AutoLaunchError", errorString);
                                }
                            }
                            if (!CryptoUtils.isEmpty(erc)) {
                                boolean incorrect = store.isHexMode() ? !CryptoUtils.isHex(erc) : !CryptoUtils.isDecimal(erc);
                                // The erc follows the same radix rule as the activation code, with
                                // a fixed limit of 91 characters.
                                boolean exceedsSizeLimit = erc.length() > 91;
                                if (incorrect || exceedsSizeLimit) {
                                    throw new ActivationException("AutoLaunchError", errorString);
                                }
                            }
                            if (!CryptoUtils.isEmpty(userid)) {
                                boolean exceedsSizeLimit = userid.length() > 40;
                                if (exceedsSizeLimit) {
                                    throw new ActivationException("AutoLaunchError", errorString);
                                }
                            }
                            // The challenge is length-checked only when the application both gives
                            // codes and asks for a user identifier; otherwise it is passed to
                            // fillLicenseData without a check.
                            boolean challengeSupported = android.support.v4.app.AppHelpers.givesCodes() && android.support.v4.app.AppHelpers.asksUserIdentifier();
                            if (!CryptoUtils.isEmpty(challenge) && challengeSupported) {
                                // The limit is the first entry of the max lengths of the data
                                // fields for this step's session index.
                                int maxLength = store.getDataFields(step.getSession().getIndex()).getMaxLengths()[0];
                                boolean exceedsSizeLimit = challenge.length() > maxLength;
                                if (exceedsSizeLimit) {
                                    throw new ActivationException("AutoLaunchError", errorString);
                                }
                            }
                            // The state is made current before fillLicenseData, which is then
                            // called through getCurrentState.
                            SerialActivationState serialState = new SerialActivationState(AppContext.getInstance().getListener());
                            serialState.currentStep = step;
                            AppContext.getInstance().setState((ActivationFlow)serialState);
                            ((SerialActivationState) AppContext.getInstance().getCurrentState()).fillLicenseData(serialNumber, activationCode, erc, userid, challenge);
                            return;
                        }
                        else {
                            // License activation path: the same already-activated check as the
                            // serial path, but no offline field validation; the offline case goes
                            // straight to the geolocation check.
                            String errorString = keys.getSettings().getMessage("AutoLaunchError").getText();
                            String alreadyActivatedString = step.getMessages().getMessage("SerialNumberAlreadyActivated").getText();
                            if (android.support.v4.app.AppHelpers.isSerialActivated() && !android.support.v4.app.AppHelpers.allowsSeveralInstances()) {
                                throw new ActivationException("SerialNumberAlreadyActivated", alreadyActivatedString);
                            }
                            LicenseActivationState licenseState = new LicenseActivationState(AppContext.getInstance().getListener());
                            licenseState.currentStep = step;
                            if (step.getMessages().isOnlineActivation()) {
                                DeepLinkHandler.launchActivationWithCredentials(kv, (ActivationFlow)licenseState, errorString);
                                return;
                            }
                            AppContext.getInstance().setState((ActivationFlow)licenseState);
                            ((LicenseActivationState) AppContext.getInstance().getCurrentState()).checkGeolocation();
                            return;
                        }
                    }
                }
                // No step matched, so the action is treated as the name of an authentication
                // application.
                DeepLinkHandler.autoLaunchActivation(autoLaunchAction, kv);
            }
            else {
                AppContext.getInstance().show(18);
            }
        }
        catch (ActivationException e) {
            // A secure launch reports through the error URL with a numeric code; any other launch
            // shows the error through the listener.
            if (secureLaunch) {
                getInstance().handleError(e);
            }
            else {
                AppContext.getInstance().getListener().showError(new ErrorModel(e));
            }
        }
    }

    private DeepLinkHandler() {
    }

    /**
     * Created on the first call and then reused, so the fields set by initSecureChannel stay
     * available to later calls.
     */
    public static DeepLinkHandler getInstance() {
        if (instance == null) {
            instance = new DeepLinkHandler();
        }
        return instance;
    }

    /**
     * Reads x-success, x-error, x-cancel and secure_message from the table. All four must be
     * non-empty, and each decoded URL must start with a configured callback prefix.
     */
    public final void initSecureChannel(Hashtable kv) {
        try {
            try {
                if (kv == null || kv.isEmpty()) {
                    throw new ActivationException("AutoLaunchError", AbstractFlowManager.getActiveKeys().getSettings().getMessage("AutoLaunchError").getText());
                }

                successUrl = (String) kv.get("x-success");
                errorUrl = (String) kv.get("x-error");
                cancelUrl = (String) kv.get("x-cancel");
                secureMessage = (String) kv.get("secure_message");

                if (CryptoUtils.isEmpty(successUrl)  || CryptoUtils.isEmpty(errorUrl) || CryptoUtils.isEmpty(cancelUrl) || CryptoUtils.isEmpty(secureMessage)) {
                    throw new ActivationException("AutoLaunchError", AbstractFlowManager.getActiveKeys().getSettings().getMessage("AutoLaunchError").getText());
                }
                // Only the URLs are decoded; the secure message is kept as received.
                successUrl = decodeUrlParam(successUrl);
                errorUrl = decodeUrlParam(errorUrl);
                cancelUrl = decodeUrlParam(cancelUrl);
                if (!matchesAllowedPrefix(successUrl) || !matchesAllowedPrefix(errorUrl) || !matchesAllowedPrefix(cancelUrl)) {
                    throw new ActivationException("AutoLaunchError", AbstractFlowManager.getActiveKeys().getSettings().getMessage("AutoLaunchError").getText());
                }
            }
            catch (Exception e) {
                // Every failure in the block, including the ActivationExceptions thrown above and
                // errors from decoding or prefix lookup, becomes one AutoLaunchError with the
                // configured message.
                throw new ActivationException("AutoLaunchError", AbstractFlowManager.getActiveKeys().getSettings().getMessage("AutoLaunchError").getText());
            }
        }
        catch (Throwable t) {
            // Passes the AutoLaunchError on unchanged to handleLaunchUri's catch, although this
            // method declares no checked exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Redirects with code 2 when no instance store is used and with code 4 when no instance is
     * activated; otherwise opens instance selection carrying the secure message.
     */
    public final void showSecureChannelScreen() {
        if (!android.support.v4.app.AppHelpers.usesInstanceStore()) {
            redirectWithErrorCode(2);
            return;
        }

        if (!android.support.v4.app.AppHelpers.hasActivatedInstance()) {
            redirectWithErrorCode(4);
            return;
        }

        ActivityListener listener = AppContext.getInstance().getListener();
        String lastInstance = AbstractFlowManager.getActiveKeys().getSettings().getLastInstanceName();
        List instances = AbstractFlowManager.getActiveKeys().getApplicationConfig().getApplications();
        int selectedInstance = 0;
        // Picks the last InstanceContext whose name equals the saved last instance name, ignoring
        // case, and falls back to 0. The index counts every entry of the list, so for [other,
        // InstanceContext "A", InstanceContext "B"] with saved name "b" it is 2.
        for (int i = 0; i < instances.size(); i++) {
            Object item = instances.get(i);
            if (item instanceof InstanceContext) {
                InstanceContext instance = (InstanceContext) item;
                if (instance.getName().compareToIgnoreCase(lastInstance) == 0) {
                    selectedInstance = i;
                }
            }
        }
        InstanceSelectionState instanceSelectionState = new InstanceSelectionState(listener, selectedInstance);
        // The state is made current before the secure message is set and the geolocation check
        // starts.
        AppContext.getInstance().setState(instanceSelectionState);
        instanceSelectionState.setSecureMessage(secureMessage);
        instanceSelectionState.checkGeolocation();
    }

    /**
     * Opens the success URL with its %_OTP_% token replaced by the code.
     */
    public final void sendOtpMessage(String otpCode) {
        UrlMessage otpMessage = new UrlMessage();
        otpMessage.setUrl(successUrl);
        android.support.v4.app.AppHelpers.replaceToken(otpMessage, "%_OTP_%", otpCode);
        launchMessage(otpMessage);
    }

    public final void openCancelUrl() {
        openUrl(cancelUrl);
    }

    public final void handleError(ActivationException e) {
        // A null or unlisted error code falls through to 1; two codes each map to 2 and to 5.
        String code = e.getErrorCode();
        if ("RootDetection".equals(code)) {
            redirectWithErrorCode(3);
        }
        else if ("TransactionMessageImageNotValid".equals(code) || "TransactionMessageNotValid".equals(code)) {
            redirectWithErrorCode(5);
        }
        else if ("TransactionMessageLicenseIncorrect".equals(code)) {
            redirectWithErrorCode(6);
        }
        else if ("TransactionMessageSignatureNotValid".equals(code)) {
            redirectWithErrorCode(7);
        }
        else if ("ApplicationLocked".equals(code)) {
            redirectWithErrorCode(8);
        }
        else if ("SVModified".equals(code) || "TransactionMessageCryptoApplicationIndexIncorrect".equals(code)) {
            redirectWithErrorCode(2);
        }
        else {
            redirectWithErrorCode(1);
        }
    }

    private void redirectWithErrorCode(int errorCode) {
        StringBuffer buf = new StringBuffer(errorUrl);
        if (errorUrl.indexOf("?") == -1) {
            buf.append('?');
        }
        else {
            buf.append('&');
        }
        buf.append("ErrorCode=").append(errorCode);
        openUrl(buf.toString());
    }

    private void openUrl(String url) {
        UrlMessage message = new UrlMessage();
        message.setUrl(url);
        launchMessage(message);
    }

    /**
     * An ActivationException from opening the URL is shown through the listener rather than
     * thrown, so callers such as handleError do not fail a second time.
     */
    private static void launchMessage(UrlMessage message) {
        try {
            AppContext.getInstance().openMessage(message);
        }
        catch (ActivationException ex) {
            AppContext.getInstance().getListener().showError(new ErrorModel(ex));
        }
    }

    private static String decodeUrlParam(String value) {
        value = android.support.v4.app.AppHelpers.urlDecode(value);
        if (value.indexOf("%3A%2F%2F") != -1) {
            value = android.support.v4.app.AppHelpers.urlDecode(value);
        }
        return value;
    }

    /**
     * Launches the authentication application named by the action on a chosen license instance.
     */
    private static void autoLaunchActivation(String applicationName, Hashtable kv) {
        try {
            FlowConfiguration keys = AbstractFlowManager.getActiveKeys();
            String errorString = keys.getSettings().getMessage("AutoLaunchError").getText();
            String notFoundString = keys.getSettings().getMessage("AutoLaunchSerialNumberNotFound").getText();
            InstanceWrapper instance = null;
            String serialNumber = null;
            if (kv != null) {
                // remove takes the serial number out of the caller's table, so it is gone from kv
                // afterwards.
                serialNumber = (String) kv.remove("serialnumber");
            }
            // When several instances are allowed, a serial number is required to pick one.
            if (CryptoUtils.isEmpty(serialNumber) && android.support.v4.app.AppHelpers.allowsSeveralInstances()) {
                throw new ActivationException("AutoLaunchError", errorString);
            }
            List licenseInstances = StorageManager.getInstance().getStore().getInstances();
            if (!CryptoUtils.isEmpty(serialNumber)) {
                LicenseInstance licenseInstance = null;
                InstanceWrapper matchedStore = null;

                // every instance is checked; the last one with the serial number wins
                for (int i = 0; i < licenseInstances.size(); i++) {
                    LicenseInstance candidate = (LicenseInstance)licenseInstances.get(i);
                    InstanceWrapper candidateStore = StorageManager.wrapInstance(candidate);
                    if (serialNumber.equalsIgnoreCase(candidateStore.getSerialNumber())) {
                        licenseInstance = candidate;
                        matchedStore = candidateStore;
                    }
                }
                if (licenseInstance == null) {
                    throw new ActivationException("AutoLaunchSerialNumberNotFound", notFoundString);
                }
                AppContext.getInstance().setCurrentInstance(licenseInstance);
                instance = matchedStore;
            }
            else if (licenseInstances.size() > 0) {
                AppContext.getInstance().setCurrentInstance((LicenseInstance)licenseInstances.get(0));
                instance = StorageManager.wrapInstance((LicenseInstance)licenseInstances.get(0));
            }
            else {
                instance = StorageManager.wrapInstance((LicenseInstance) null);
            }

            // A null or not activated instance ends in show(18).
            if (instance != null && instance.isActivated()) {
                AuthenticationContext authenticationContext = null;
                List contexts = AbstractFlowManager.getActiveKeys().getApplicationConfig().getApplications();
                // The first AuthenticationContext with the action's name, ignoring case, and
                // launch mode 1 or 2 is taken; the loop stops once it is found.
                for (int i = 0; authenticationContext == null && i < contexts.size(); i++) {
                    if (contexts.get(i) instanceof AuthenticationContext) {
                        AuthenticationContext context = (AuthenticationContext)contexts.get(i);
                        if (context.getName().equalsIgnoreCase(applicationName) && (context.getLaunchMode() == 1 || context.getLaunchMode() == 2)) {
                            authenticationContext = context;
                        }
                    }
                }
                if (authenticationContext == null) {
                    throw new ActivationException("AutoLaunchError", errorString);
                }
                // An application without a crypto application only opens its response message.
                if (authenticationContext != null && !authenticationContext.hasCryptoApplication()) {
                    AppContext.getInstance().openMessage(android.support.v4.app.AppHelpers.responseMessage(authenticationContext));
                }
                else {
                    DataFieldsConfig applicationDataFields = instance.getDataFields(authenticationContext.getCryptoApplicationIndex());
                    if (android.support.v4.app.AppHelpers.hasCryptoApplication(authenticationContext)) {
                        // The field count comes from the instance's data fields for the
                        // application's crypto index, and is 0 when typesDataFields holds for the
                        // context, so nothing is read from the link.
                        byte challengeFieldsLength = applicationDataFields.getFieldCount();
                        if (android.support.v4.app.AppHelpers.typesDataFields(authenticationContext)) {
                            challengeFieldsLength = 0;
                        }

                        String[] dataFields = new String[challengeFieldsLength];
                        if (dataFields.length > 0) {
                            if (kv != null) {
                                // One field is read from "challenge"; several are read from dtf1,
                                // dtf2 and so on, for example three fields from dtf1 to dtf3.
                                // Without a table they stay null and are still validated.
                                if (dataFields.length == 1) {
                                    dataFields[0] = (String) kv.get("challenge");
                                }
                                else {
                                    for (int i = 0; i < dataFields.length; i++) {
                                        dataFields[i] = (String) kv.get("dtf" + (i + 1));
                                    }
                                }
                            }

                            for (int i = 0; i < dataFields.length; i++) {
                                if (DataFieldValidator.isInvalid(authenticationContext, instance, i, dataFields[i])) {
                                    throw new ActivationException("AutoLaunchError", errorString);
                                }
                            }
                        }
                        // The values, possibly an empty array, are stored for the launch state,
                        // which receives the context's index in the full application list.
                        ContextDataManager.put(dataFields, ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);
                        AppContext.getInstance().setState(new ApplicationLaunchState(AppContext.getInstance().getListener(), contexts.indexOf(authenticationContext)));
                        AppContext.getInstance().getCurrentState().checkGeolocation();
                    }
                    else {
                        AppContext.getInstance().show(18);
                    }
                }
            }
            else {
                AppContext.getInstance().show(18);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static boolean matchesAllowedPrefix(String url) {
        boolean isAcceptedPrefix = false;
        List<UrlMessage> allowedPrefixes = AbstractFlowManager.getActiveKeys().getSettings().getAllowedCallbackPrefixes();
        for (int i = 0; i < allowedPrefixes.size(); i++) {
            if (url.startsWith(allowedPrefixes.get(i).getUrl())) {
                isAcceptedPrefix = true;
                break;
            }
        }
        return isAcceptedPrefix;
    }

    /**
     * Checks the online-activation values and starts activation on the given flow. Identifier,
     * authorization code and password are limited to 40 characters, the code must also be
     * printable, userid is passed unchecked, and empty values skip their checks.
     */
    private static void launchActivationWithCredentials(Hashtable kv, ActivationFlow flow, String errorString) {
        try {
            String identifier = null;
            String authorizationCode = null;
            String activationPassword = null;
            String userid = null;
            if (kv != null) {
                identifier = (String) kv.get("identifier");
                authorizationCode = (String) kv.get("authorizationcode");
                activationPassword = (String) kv.get("activationpassword");
                userid = (String) kv.get("userid");
            }

            if (!CryptoUtils.isEmpty(identifier)) {
                boolean exceedsSizeLimit = identifier.length() > 40;
                if (exceedsSizeLimit) {
                    throw new ActivationException("AutoLaunchError", errorString);
                }
            }
            if (!CryptoUtils.isEmpty(authorizationCode)) {
                boolean exceedsSizeLimit = authorizationCode.length() > 40;
                boolean incorrectPrintableString = !ActivationFlow.isPrintable(authorizationCode);
                if (exceedsSizeLimit || incorrectPrintableString) {
                    throw new ActivationException("AutoLaunchError", errorString);
                }
            }
            if (!CryptoUtils.isEmpty(activationPassword)) {
                boolean exceedsSizeLimit = activationPassword.length() > 40;
                if (exceedsSizeLimit) {
                    throw new ActivationException("AutoLaunchError", errorString);
                }
            }
            // Made current first, then activateLicense is called on the current state.
            AppContext.getInstance().setState(flow);
            ((ActivationFlow) AppContext.getInstance().getCurrentState()).activateLicense(identifier, authorizationCode, activationPassword, userid);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so no throws clause is needed; the
        // return type lets callers write throw sneakyThrow(t) so the compiler sees the method end.
        throw (T) thrown;
    }

}
