/*
 * Checked exception carrying a numeric error code that callers here copy into their result
 * objects.
 */
package unnamed;

public final class CryptoException extends Exception {
	private int errorCode;

	public CryptoException(int errorCode) {
		this.errorCode = errorCode;
	}

	public CryptoException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public final int getErrorCode() {
		return errorCode;
	}
}
