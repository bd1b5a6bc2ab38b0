package unnamed;

/**
 * A text of the screen model, with its style and an optional icon (an image name under the
 * assets' images folder).
 */
public final class Label {
	private final String text;
	private final TextStyle style;
	private final String iconPath;

	public Label(final String text) {
		this(text, null, null);
	}

	public Label(final String text, final TextStyle style, final String iconPath) {
		this.text = text;
		this.style = style;
		this.iconPath = iconPath;
	}

	public final String getText() {
		return this.text;
	}

	public final TextStyle getStyle() {
		return this.style;
	}

	public final String getIconPath() {
		return this.iconPath;
	}
}
