package unnamed;

/**
 * One configured text, looked up by id in a MessageBundle; as a text of the screen model it also
 * has a style and an optional icon (an image name under the assets' images folder).
 */
public class Label {

	private final String text;
	private final TextStyle style;
	private final String iconPath;

	public Label(String text) {
		this(text, null, null);
	}

	public Label(String text, TextStyle style, String iconPath) {
		this.text = text;
		this.style = style;
		this.iconPath = iconPath;
	}

	public String getText() {
		return this.text;
	}

	public TextStyle getStyle() {
		return this.style;
	}

	public String getIconPath() {
		return this.iconPath;
	}
}
