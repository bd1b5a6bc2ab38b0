/*
 * Checked exception carrying a numeric error code; the cause-taking constructor records -4299
 * whatever code it receives.
 */
package unnamed;

public final class CryptoException extends Exception {
	private int errorCode;

	public CryptoException(int errorCode) {
		this.errorCode = errorCode;
	}

	public CryptoException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = -4299;
	}

	public final int getErrorCode() {
		return errorCode;
	}
}
