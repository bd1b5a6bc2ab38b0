package unnamed;

/**
 * The user cancelled the biometric authentication of an activation.
 */
public class ActivationAbortException extends Exception {
}
