/*
 * Runs authentication as a controller state. proceed picks the license instance, through a chooser
 * screen when several activated instances are allowed and stored, else the first stored one, and
 * then calls the subclass's runPending. In chooser state 25, action 0 calls showNext and other
 * actions pick a stored instance; in other states every action goes to showNextAt. password
 * supplies the instance's password from biometrics, the key cache or input 2.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.BiometricsManager;
import com.cyvevex.dp4mobile.common.managers.SecureKeyStore;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

public abstract class AuthenticationFlow extends ActivationStateBase
{
    public AuthenticationFlow(final ActivityListener activityListener) {
        super(activityListener);
    }
    
    @Override
    protected void proceed() {
        try {
            if (android.support.v4.app.AppHelpers.hasActivatedInstance() && android.support.v4.app.AppHelpers.allowsSeveralInstances() && android.support.v4.app.AppHelpers.instanceCount() > 1) {
                this.controller.launchView(android.support.v4.app.AppHelpers.instanceChooserScreen());
            }
            else {
                if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {
                    AppContext.getInstance().setCurrentInstance(StorageManager.getInstance().getStore().getInstances().get(0));
                }
                this.runPending();
            }
        }
        catch (ActivationException ex) {
            // Both camera-permission and biometric failures keep the session, the first through
            // the error screen variant with a true flag; every other error also clears the
            // session.
            if (ex.getErrorCode() == "CameraPermissionRequired") {
                this.controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex, true));
            }
            else if (ex.getErrorCode() == "BiometricAuthenticationFailed") {
                this.controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
            }
            else {
                this.controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
                this.clearSession();
            }
        }
    }
    
    @Override
    public final void onAction(final int action) {
        try {
            if (this.controller.getState() == 25) {
                if (action == 0) {
                    this.showNext();
                }
                else {
                    // Instance choices start at code 300
                    final LicenseInstance instance = StorageManager.getInstance().getStore().getInstances().get(action - 300);
                    AppContext.getInstance().setCurrentInstance(instance);
                    this.runPending();
                }
            }
            else {
                this.showNextAt(action);
            }
        }
        catch (ActivationException ex) {
            this.controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
        }
    }
    
    /** Whether the password needs no input: biometrics keep it, or the key cache holds it. */
    protected static boolean passwordKept() {
        return android.support.v4.app.AppHelpers.isBiometricUsed() || SecureKeyStore.isKeyLoaded();
    }
    
    /**
     * The current instance's password. With biometrics the finger comes first, with the first
     * activation step's instance texts: result 1 fails, 2 is the user's cancel, and only an accepted
     * finger reads the stored password. Otherwise the cached key while one is loaded, else input 2.
     */
    protected final String password() throws ActivationException, ActivationAbortException {
        if (android.support.v4.app.AppHelpers.isBiometricUsed()) {
            final InstanceContext messages = ((ActivationContext)AbstractFlowManager.getActiveKeys().getPolicy().getSteps().get(0)).getInstanceContext();
            final int result = BiometricsManager.getInstance().identify(messages.getMessage("BiometricDescriptionMessage").getText());
            if (result == 1) {
                throw new ActivationException("BiometricAuthenticationFailed", messages.getErrorMessage("BiometricAuthenticationFailed").getText());
            }
            if (result == 2) {
                throw new ActivationAbortException();
            }
            return BiometricsManager.getInstance().getStoredValue(StorageManager.getCurrentStorageItem().getSerialNumber());
        }
        return SecureKeyStore.isKeyLoaded() ? SecureKeyStore.loadKey() : this.controller.getInputValue(2);
    }
    
    protected abstract void showNext();
    
    protected abstract void showNextAt(final int code);
    
    protected abstract void runPending() throws ActivationException;
}
