package unnamed;

import java.util.Hashtable;

/**
 * Texts by id (messages and error messages) and the input flags of one configuration part. A
 * missing id gives an empty label, so callers can always read its text.
 */
public class MessageBundle {

	final Hashtable messages = new Hashtable();

	final Hashtable errorMessages = new Hashtable();

	final InputFields fields = new InputFields();

	final FeatureSettings settings = new FeatureSettings();

	boolean available;

	boolean passwordRequired;

	boolean passwordStrict;

	boolean onlineActivation;

	public Label getMessage(String id) {
		Label label = (Label) this.messages.get(id);
		return label != null ? label : new Label("");
	}

	public Label getErrorMessage(String id) {
		Label label = (Label) this.errorMessages.get(id);
		return label != null ? label : new Label("");
	}

	public InputFields getFields() {
		return this.fields;
	}

	/** Whether the extra data is sent with the activation. */
	public FeatureSettings getSettings() {
		return this.settings;
	}

	public boolean isAvailable() {
		return this.available;
	}

	public boolean isPasswordRequired() {
		return this.passwordRequired;
	}

	public boolean isPasswordStrict() {
		return this.passwordStrict;
	}

	public boolean isOnlineActivation() {
		return this.onlineActivation;
	}

	/**
	 * The inputs an activation step asks for. Mode 1 starts the step on the scan screen.
	 */
	public static class InputFields {

		boolean identifierRequired;

		boolean authorizationCodeRequired;

		boolean authorizationCodeStrict;

		int mode;

		public boolean isIdentifierRequired() {
			return this.identifierRequired;
		}

		public boolean isAuthorizationCodeRequired() {
			return this.authorizationCodeRequired;
		}

		public boolean isAuthorizationCodeStrict() {
			return this.authorizationCodeStrict;
		}

		public int getMode() {
			return this.mode;
		}
	}
}
