package unnamed;

/**
 * The wait dialog of ActivityListener.showMessage: its text.
 */
public final class DialogModel {
	private final String message;

	public DialogModel(final String message) {
		this.message = message;
	}

	public final String getMessage() {
		return this.message;
	}
}
