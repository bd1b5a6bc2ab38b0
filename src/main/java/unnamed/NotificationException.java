/*
 * Checked exception carrying an integer code read through getCode; the single-argument form has no
 * cause.
 */
package unnamed;

public final class NotificationException extends Exception {
    private int code;

    public NotificationException(int code) {
        this(code, null);
    }

    public NotificationException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
