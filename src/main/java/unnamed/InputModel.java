package unnamed;

/**
 * A text field. Its id is the key ActivityListener.getInputValue reads it back with.
 */
public final class InputModel implements android.support.v4.content.ScreenComponent {
	private final int id;
	private final Label label;
	private final boolean password;
	private final int maxLength;

	public InputModel(final int id, final Label label, final boolean password, final int maxLength) {
		this.id = id;
		this.label = label;
		this.password = password;
		this.maxLength = maxLength;
	}

	public final int getId() {
		return this.id;
	}

	public final Label getLabel() {
		return this.label;
	}

	public final boolean isPassword() {
		return this.password;
	}

	/** 0 means no limit. */
	public final int getMaxLength() {
		return this.maxLength;
	}
}
