package unnamed;

/**
 * The error dialog of ActivityListener.showError: the exception's message.
 */
public final class ErrorModel {
	private final ActivationException exception;

	public ErrorModel(final ActivationException exception) {
		this.exception = exception;
	}

	public final String getMessage() {
		return this.exception.getMessage();
	}
}
