package unnamed;

/**
 * A licence text shown from the asset eula/fileName; as a screen's first component it makes the
 * screen an EULA screen.
 */
public final class EulaModel implements android.support.v4.content.ScreenComponent {
	private final String fileName;
	private final TextStyle textStyle;

	public EulaModel(final String fileName, final TextStyle textStyle) {
		this.fileName = fileName;
		this.textStyle = textStyle;
	}

	public final String getFileName() {
		return this.fileName;
	}

	public final TextStyle getTextStyle() {
		return this.textStyle;
	}
}
