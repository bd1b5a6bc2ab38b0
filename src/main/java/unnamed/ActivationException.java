package unnamed;

/**
 * The app's checked error. The error code is a key such as "InternalError" or
 * "CameraPermissionRequired" and is null when only a message is given; the message is the text shown
 * to the user.
 */
public class ActivationException extends Exception {

	private final String errorCode;

	public ActivationException(String message) {
		this(null, message, null);
	}

	public ActivationException(String errorCode, String message) {
		this(errorCode, message, null);
	}

	public ActivationException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public ActivationException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return this.errorCode;
	}
}
