/*
 * Checked exception that keeps only a cause; the single-argument form supplies a new Throwable as
 * that cause.
 */
package unnamed;

public final class WrappedException extends Exception {
    public WrappedException(int errorCode) {
        this(errorCode, new Throwable());
    }

    public WrappedException(int errorCode, Throwable cause) {
        super(cause);
    }
}
