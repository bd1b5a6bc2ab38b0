package unnamed;

/**
 * A text paragraph.
 */
public final class TextModel implements android.support.v4.content.ScreenComponent {
	private final Label text;

	public TextModel(final Label text) {
		this.text = text;
	}

	public final Label getText() {
		return this.text;
	}
}
