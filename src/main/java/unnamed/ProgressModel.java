package unnamed;

/**
 * A countdown bar: its length in seconds, colour and caption.
 */
public final class ProgressModel implements android.support.v4.content.ScreenComponent {
	private final int maxValue;
	private final Rgb color;
	private final Label labelText;
	private final int labelStyle;

	public ProgressModel(final int maxValue, final Rgb color, final Label labelText, final int labelStyle) {
		this.maxValue = maxValue;
		this.color = color;
		this.labelText = labelText;
		this.labelStyle = labelStyle;
	}

	public final int getMaxValue() {
		return this.maxValue;
	}

	public final Rgb getColor() {
		return this.color;
	}

	public final Label getLabelText() {
		return this.labelText;
	}

	public final int getLabelStyle() {
		return this.labelStyle;
	}
}
