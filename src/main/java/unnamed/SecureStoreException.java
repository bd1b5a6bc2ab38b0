package unnamed;

/**
 * A named secure store could not be read, checked or removed.
 */
public final class SecureStoreException extends Exception {
	private final int errorCode;

	public SecureStoreException(int errorCode) {
		this.errorCode = errorCode;
	}

	public SecureStoreException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public final int getErrorCode() {
		return errorCode;
	}
}
