/*
 * Drives an activation as a controller state: proceed prepares a license instance and starts the
 * current policy step, and user actions and prompt results route through onAction and onResult
 * into advanceFlow or the subclass hooks. When advanceFlow shows the biometric enrolment screen it
 * sets biometricPending, so the next action goes to onResult, which enrols or declines and then
 * calls advanceFlow again. advanceFlow chooses between enrolment, an online request behind a wait
 * dialog, offline display of generated codes, or a return home. currentStep supplies the messages,
 * session and settings read throughout, and subclasses supply the request, the step start and
 * response handling. validateInput and isPrintable check user-entered fields against the step's
 * rules.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.BiometricsManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * Subclasses supply buildPlaceholders, activateLicense, startFlow, handleServerResponse and
 * removeDuplicateInstance; ActivationHelper reads currentStep and writes failed on whatever
 * ActivationFlow is AppContext's current state.
 */
public abstract class ActivationFlow extends ActivationStateBase
{
    protected boolean authInProgress;
    /**
     * True from the moment advanceFlow shows the enrolment screen until onResult handles the
     * answer; while true, onAction forwards every action to onResult and advanceFlow does not
     * offer enrolment again.
     */
    protected boolean biometricPending;
    protected boolean onlineMode;
    public boolean keepSession;
    /**
     * Handed to AppContext.complete by saveState; it starts as null.
     */
    public LicenseInstance pendingCredential;
    public boolean activationRunning;
    /**
     * ActivationHelper resets this to false before validating a password and sets it to true when
     * that validation throws or when activation returns one of the result codes -4025 to -4028.
     */
    public boolean failed;
    /**
     * Starts as the policy's step 0 and is replaced by handleNavigation for codes 1000 to 1999;
     * its messages, session and instance context feed most methods here and in ActivationHelper.
     */
    public ActivationContext currentStep;
    
    public ActivationFlow(final ActivityListener activityListener) {
        super(activityListener);
        this.authInProgress = false;
        this.biometricPending = false;
        this.onlineMode = false;
        this.keepSession = false;
        this.pendingCredential = null;
        this.activationRunning = false;
        this.failed = false;
        // Step 0 of the active keys' policy is the starting step, so the policy must have at least
        // one step.
        this.currentStep = (ActivationContext)AbstractFlowManager.getActiveKeys().getPolicy().getSteps().get(0);
    }
    
    /**
     * Prepares the instance, then either shows the start screen when the step is disabled or hands
     * over to the subclass's startFlow; an ActivationException shows the error screen and clears
     * the session.
     */
    @Override
    protected final void proceed() {
        try {
            if (false) {
                throw (ActivationException)null;
            }
            // initSession runs first because updateVisibility and every later step read
            // AppContext's current instance.
            this.initSession();
            // Clearing here drops challenge, activation data and other values left by an earlier
            // flow, so the context fallbacks in fetchCodes and advanceFlow only see values put
            // during this flow.
            ContextDataManager.clear();
            if (android.support.v4.app.AppHelpers.isStepDisabled()) {
                this.controller.launchView(android.support.v4.app.AppHelpers.startScreen());
            }
            else {
                this.startFlow();
            }
        }
        catch (ActivationException ex) {
            this.controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
            this.clearSession();
        }
    }
    
    /**
     * Outside a pending biometric prompt, controller state 23 ends the session and returns home,
     * and every other state passes the action to the subclass's handleServerResponse.
     */
    @Override
    public final void onAction(final int action) {
        try {
            // The biometric prompt's answer goes to onResult, which handles it.
            if (this.biometricPending) {
                this.onResult(action);
                return;
            }
            switch (this.controller.getState()) {
                case 23: {
                    this.clearSession();
                    AppContext.getInstance().showHome();
                    return;
                }
                default: {
                    this.handleServerResponse(action);
                    return;
                }
            }
        }
        catch (ActivationException ex) {
            this.controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
        }
    }
    
    /**
     * Handles the enrolment answer when a prompt is pending and then advances the flow in every
     * case that does not throw. Code 17 accepts: the message source is chosen by controller state
     * (instance context for 35 to 37, step messages for the other listed states, any other state
     * throws) and the finger is checked. Any other code declines and turns biometrics off. After a
     * decline or a finger result other than 1, biometricAsked is set and the pending flag cleared,
     * so advanceFlow will not offer enrolment again.
     */
    @Override
    public void onResult(final int code) {
        try {
            if (this.biometricPending) {
                if (code == 17) {
                    MessageBundle provider = null;
                    switch (this.controller.getState()) {
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 15:
                        case 16:
                        case 28:
                        case 29:
                        case 30: {
                            provider = this.currentStep.getMessages();
                            break;
                        }
                        case 32:
                        case 33:
                        case 34: {
                            provider = this.currentStep.getMessages();
                            break;
                        }
                        case 35:
                        case 36:
                        case 37: {
                            provider = this.currentStep.getInstanceContext();
                            break;
                        }
                        default: {
                            throw new ActivationException("An internal error occured");
                        }
                    }
                    // Result 1 throws with the step's failure text and leaves the prompt pending;
                    // result 2 turns biometrics off without storing; any other result stores the
                    // password from input 2 under the current item's serial, which later flows
                    // read back through getStoredValue.
                    final int result = BiometricsManager.getInstance().identify(provider.getMessage("BiometricDescriptionMessage").getText());
                    if (result == 1) {
                        throw new ActivationException(provider.getErrorMessage("BiometricAuthenticationFailed").getText());
                    }
                    if (result == 2) {
                        AppContext.getInstance().getCurrentInstance().setBiometricUsed(false);
                    }
                    else {
                        final InstanceWrapper item = StorageManager.getCurrentStorageItem();
                        BiometricsManager.getInstance().storeValue(item.getSerialNumber(), this.controller.getInputValue(2));
                        AppContext.getInstance().getCurrentInstance().setBiometricUsed(true);
                    }
                }
                else {
                    AppContext.getInstance().getCurrentInstance().setBiometricUsed(false);
                }
                AppContext.getInstance().getCurrentInstance().setBiometricAsked(true);
                this.biometricPending = false;
            }
            // Reached both after an enrolment answer and when no prompt was pending, so a plain
            // result code simply moves the flow on.
            this.advanceFlow();
        }
        catch (ActivationException ex) {
            this.controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
        }
    }
    
    @Override
    public void onCancel() {
        // Cancel exits the application only in controller state 0; in any other state it does
        // nothing here.
        if (this.controller.getState() == 0) {
            this.controller.exitApplication();
        }
    }
    
    // Codes are grouped by range: steps from 1000, options from 2000, items from 3000
    protected final void handleNavigation(final int code) throws ActivationException {
        // Code 0 completes the activation through saveState. Examples: 1002 switches to step 2 and
        // restarts the flow on it, 2001 opens option 1's target, 3000 shows item 0 with the screen
        // argument 41. Codes outside 0 and 1000 to 3999 are ignored.
        final ActivationPolicy policy = AbstractFlowManager.getActiveKeys().getPolicy();
        if (code == 0) {
            this.saveState();
        }
        else if (code >= 1000 && code < 2000) {
            this.currentStep = (ActivationContext)policy.getSteps().get(code - 1000);
            this.startFlow();
        }
        else if (code >= 2000 && code < 3000) {
            AppContext.getInstance().openMessage(((ActivationOption)policy.getOptions().get(code - 2000)).getTarget());
        }
        else if (code >= 3000 && code < 4000) {
            this.controller.launchView(android.support.v4.app.AppHelpers.itemScreen((ActivationItem)policy.getItems().get(code - 3000), 41));
        }
    }
    
    /**
     * Returns the OTP and MAC, in that order, for the current step's session, computed with the
     * password typed in input 2. The item's application decides the challenge list: none for a
     * response-only application, a single validated challenge for a one-challenge application, and
     * one empty string otherwise.
     */
    protected String[] fetchCodes() throws ActivationException {
        final ActivationSession session = this.currentStep.getSession();
        final InstanceWrapper item = StorageManager.getCurrentStorageItem();
        final int applicationIndex = session.getIndex();
        final String input = this.controller.getInputValue(2);
        ActivationResult codes;
        if (android.support.v4.app.AppHelpers.isResponseOnly(item, applicationIndex)) {
            codes = android.support.v4.app.AppHelpers.generateCode(session, applicationIndex, input, null, false);
        }
        else if (android.support.v4.app.AppHelpers.takesOneChallenge(item, applicationIndex)) {
            // Input 11 takes precedence; only when it is null is the challenge read from the
            // context with the server, UI and scanner origins, and either value must pass
            // validateChallenge before generation.
            String challenge = this.controller.getInputValue(11);
            if (challenge == null) {
                challenge = (String)ContextDataManager.get(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[] { ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER });
            }
            ActivationBase.validateChallenge(item, challenge);
            codes = android.support.v4.app.AppHelpers.generateCode(session, applicationIndex, input, new String[] { challenge }, false);
        }
        else {
            codes = android.support.v4.app.AppHelpers.generateCode(session, applicationIndex, input, new String[] { "" }, false);
        }
        return new String[] { codes.getOtp(), codes.getMac() };
    }
    
    /**
     * Reuses the current instance when keepSession is set or the instance is already initialized,
     * otherwise creates one and installs it in AppContext.
     */
    protected final void initSession() {
        LicenseInstance instance = AppContext.getInstance().getCurrentInstance();
        if (!this.keepSession && (instance == null || !instance.isInitialized())) {
            instance = new LicenseInstance();
            AppContext.getInstance().setCurrentInstance(instance);
        }
        // The fingerprint version is the next key type when an activated instance already exists
        // and the first key type otherwise; generateOtp later reads version 4 as key type 2.
        if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {
            instance.setFingerprintVersion(android.support.v4.app.AppHelpers.nextKeyType());
        }
        else {
            instance.setFingerprintVersion(android.support.v4.app.AppHelpers.firstKeyType());
        }
        // The instance is added to the store and saved before updateVisibility changes its visible
        // flag.
        StorageManager.getInstance().getStore().addInstance(instance);
        StorageManager.getInstance().saveStorage();
        this.updateVisibility();
    }
    
    /**
     * Chooses what follows a step's input. Enrolment is offered only when fingerprint is ready,
     * the instance was never asked, no other instance is activated and no prompt is pending.
     * Otherwise, if the application gives codes, an online session sends a subclass-built request
     * behind a wait dialog and an offline session removes duplicates and shows the OTP and MAC. If
     * it gives no codes, duplicates are removed, the session cleared and the home screen shown.
     */
    protected final void advanceFlow() throws ActivationException {
        this.authInProgress = true;
        // Runs on every call, before any screen is chosen, so the NEVER update mode is saved even
        // when enrolment is shown first.
        if (android.support.v4.app.AppHelpers.isReplaceForbidden()) {
            AppContext.getInstance().getCurrentInstance().setUpdateMode("NEVER");
            StorageManager.getInstance().saveStorage();
        }
        if (android.support.v4.app.AppHelpers.isFingerprintReady() && !AppContext.getInstance().getCurrentInstance().isBiometricAsked() && !android.support.v4.app.AppHelpers.hasOtherActivatedInstance() && !this.biometricPending) {
            this.controller.launchView(android.support.v4.app.AppHelpers.biometricEnrolmentScreen());
            this.biometricPending = true;
        }
        else if (android.support.v4.app.AppHelpers.givesCodes()) {
            this.onlineMode = true;
            if (this.currentStep.getSession().isOnline()) {
                this.authInProgress = true;
                final ActivationSession session = this.currentStep.getSession();
                // Only the OTP, element 0, goes into the online request; the MAC is used only on
                // the offline code screen.
                final String code = this.fetchCodes()[0];
                final String challenge = this.controller.getInputValue(11);
                // Input 11 takes precedence. The context fallback uses the server, UI and scanner
                // origins, as fetchCodes does.
                final UrlMessage request = this.buildPlaceholders(code, (challenge == null) ? ((String)ContextDataManager.get(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[] { ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER })) : challenge);
                final String waitMessage = session.getMessage("OnlineServerActivationWaitMessage").getText();
                // The dialog is tagged with its class name and also receives the message key
                // alongside the resolved text.
                new OnlineWaitDialog(this.controller, request).show(OnlineWaitDialog.class.getName(), waitMessage, "OnlineServerActivationWaitMessage");
            }
            else {
                this.removeDuplicateInstance();
                final String[] codes = this.fetchCodes();
                this.controller.launchView(android.support.v4.app.AppHelpers.codeScreen(this.currentStep.getSession(), codes[0], codes[1]));
            }
        }
        else {
            this.removeDuplicateInstance();
            this.clearSession();
            AppContext.getInstance().showHome();
        }
    }
    
    /**
     * Reached for navigation code 0; AppContext.complete receives pendingCredential as it stands,
     * possibly null.
     */
    protected final void saveState() {
        AppContext.getInstance().complete(this.pendingCredential, this.controller);
    }
    
    /**
     * The instance is hidden first and made visible again unless the step is enabled and runs
     * online automatically. Example: enabled, online and automatic stays hidden; an offline
     * session, a manual online session or a disabled step makes it visible. When the instance
     * store is in use, the step's own enabled flag is not consulted and the step counts as
     * enabled.
     */
    protected final void updateVisibility() {
        AppContext.getInstance().getCurrentInstance().setVisible(false);
        final ActivationSession session = this.currentStep.getSession();
        final boolean forceEnabled = android.support.v4.app.AppHelpers.usesInstanceStore();
        boolean enabled = true;
        if (!forceEnabled) {
            enabled = this.currentStep.isEnabled();
        }
        final boolean online = session.isOnline();
        final boolean automatic = session.getServerSettings().isAutomatic();
        if (!enabled || !online || (online && !automatic)) {
            AppContext.getInstance().getCurrentInstance().setVisible(true);
        }
    }
    
    /**
     * Checks the identifier, authorization code and activation password against the current step's
     * field rules and throws at the first failure, with an error code and the step's matching
     * error text. AppContext's current state must be an ActivationFlow, since the cast reads
     * currentStep from it.
     */
    public static void validateInput(final String identifier, final String authorizationCode, final String activationPassword) throws ActivationException {
        final ActivationPolicy policy = AbstractFlowManager.getActiveKeys().getPolicy();
        final ActivationFlow activationFlow = (ActivationFlow)AppContext.getInstance().getCurrentState();
        boolean identifierRequired = false;
        boolean authorizationCodeRequired = false;
        boolean authorizationCodeStrict = false;
        boolean passwordRequired = false;
        boolean passwordStrict = false;
        MessageBundle messageProvider = null;
        if (policy.isOnlineActivation()) {
            final MessageBundle onlineMessages = activationFlow.currentStep.getMessages();
            messageProvider = onlineMessages;
            identifierRequired = onlineMessages.getFields().isIdentifierRequired();
            authorizationCodeRequired = onlineMessages.getFields().isAuthorizationCodeRequired();
            authorizationCodeStrict = onlineMessages.getFields().isAuthorizationCodeStrict();
            passwordRequired = onlineMessages.isPasswordRequired();
            passwordStrict = onlineMessages.isPasswordStrict();
        }
        else {
            final MessageBundle activationMessages = activationFlow.currentStep.getMessages();
            messageProvider = activationMessages;
            identifierRequired = activationMessages.getFields().isIdentifierRequired();
            authorizationCodeRequired = activationMessages.getFields().isAuthorizationCodeRequired();
            authorizationCodeStrict = activationMessages.getFields().isAuthorizationCodeStrict();
            passwordRequired = activationMessages.isPasswordRequired();
            passwordStrict = activationMessages.isPasswordStrict();
        }
        // Identifier and authorization code must each be non-empty, printable ASCII and at most 40
        // characters; when strict, the code must also pass isStrictAlphanumeric. Example: a
        // 41-character identifier throws IdentifierInvalid, and a code containing a tab fails
        // isPrintable.
        if (identifierRequired) {
            if (CryptoUtils.isEmpty(identifier)) {
                throw new ActivationException("IdentifierEmpty", messageProvider.getErrorMessage("IdentifierEmpty").getText());
            }
            if (!isPrintable(identifier)) {
                throw new ActivationException("IdentifierInvalid", messageProvider.getErrorMessage("IdentifierInvalid").getText());
            }
            if (identifier.length() > 40) {
                throw new ActivationException("IdentifierInvalid", messageProvider.getErrorMessage("IdentifierInvalid").getText());
            }
        }
        if (authorizationCodeRequired) {
            if (CryptoUtils.isEmpty(authorizationCode)) {
                throw new ActivationException("AuthorizationCodeEmpty", messageProvider.getErrorMessage("AuthorizationCodeEmpty").getText());
            }
            if (!isPrintable(authorizationCode)) {
                throw new ActivationException("AuthorizationCodeInvalid", messageProvider.getErrorMessage("AuthorizationCodeInvalid").getText());
            }
            if (authorizationCode.length() > 40) {
                throw new ActivationException("AuthorizationCodeInvalid", messageProvider.getErrorMessage("AuthorizationCodeInvalid").getText());
            }
            if (authorizationCodeStrict && !android.support.v4.app.AppHelpers.isStrictAlphanumeric(authorizationCode)) {
                throw new ActivationException("AuthorizationCodeInvalid", messageProvider.getErrorMessage("AuthorizationCodeInvalid").getText());
            }
        }
        // The password follows the same emptiness, 40-character and strict rules, so "abc123"
        // passes while "abc 123" fails the alphanumeric test.
        if (passwordRequired) {
            if (CryptoUtils.isEmpty(activationPassword)) {
                throw new ActivationException("ActivationPasswordEmpty", messageProvider.getErrorMessage("ActivationPasswordEmpty").getText());
            }
            // The activation password is checked with isAlphanumeric (letters and digits) rather than isPrintable.
            if (!CryptoUtils.isAlphanumeric(activationPassword)) {
                throw new ActivationException("ActivationPasswordInvalid", messageProvider.getErrorMessage("ActivationPasswordInvalid").getText());
            }
            if (activationPassword.length() > 40) {
                throw new ActivationException("ActivationPasswordInvalid", messageProvider.getErrorMessage("ActivationPasswordInvalid").getText());
            }
            if (passwordStrict && !android.support.v4.app.AppHelpers.isStrictAlphanumeric(activationPassword)) {
                throw new ActivationException("ActivationPasswordInvalid", messageProvider.getErrorMessage("ActivationPasswordInvalid").getText());
            }
        }
    }
    
    // Accepts only printable ASCII characters
    public static boolean isPrintable(final String text) {
        // The accepted range is space (0x20) to tilde (0x7E) inclusive, so tabs, newlines and
        // letters such as é fail; an empty string returns true, which is why callers test
        // emptiness first.
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c < ' ' || c > '~') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Builds the online request from the OTP and challenge; advanceFlow hands the result to
     * OnlineWaitDialog.
     */
    protected abstract UrlMessage buildPlaceholders(final String code, final String challenge);
    
    public abstract void activateLicense(final String registrationId, final String authorizationCode, final String activationPassword, final String userId) throws ActivationException;
    
    /**
     * Starts the current step; proceed calls it, and so does handleNavigation each time it
     * switches step.
     */
    protected abstract void startFlow();
    
    /**
     * Receives every action in controller states other than 23 while no biometric prompt is
     * pending.
     */
    protected abstract void handleServerResponse(final int code);
    
    /**
     * Called before the offline code screen and before finishing without codes.
     */
    public abstract void removeDuplicateInstance();
}
