/*
 * Checked exception with an integer code and its own cause field, which getCause returns; the
 * superclass is never given the cause. Its constructors are protected.
 */
package unnamed;

public final class ValidationException extends Exception {
    private int code;
    private Throwable cause;

    protected ValidationException(int errorCode) {
        this(errorCode, null);
    }

    protected ValidationException(int errorCode, Throwable cause) {
        this.code = errorCode;
        this.cause = cause;
    }

    public final int getCode() {
        return this.code;
    }

    public final Throwable getCause() {
        return this.cause;
    }
}
