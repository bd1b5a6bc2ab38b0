/*
 * Checked error raised by the location code. Its numeric code shows only through getMessage, e.g.
 * code -4_718 gives "ErrorCode=-4718". The constructors are protected, so only this package
 * creates it.
 */
package unnamed;

public final class LocationException extends Exception {
    private int code;

    protected LocationException(int errorCode) {
        this(errorCode, new Throwable());
    }

    protected LocationException(int errorCode, Throwable cause) {
        super(cause);
        this.code = errorCode;
    }

    public final String getMessage() {
        return "ErrorCode=" + this.code;
    }

    public final Throwable getCause() {
        return super.getCause();
    }
}
