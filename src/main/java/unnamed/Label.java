package unnamed;

/**
 * One configured text, looked up by id in a MessageBundle.
 */
public class Label {

	private final String text;

	public Label(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}
}
