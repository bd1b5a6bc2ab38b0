package unnamed;

/**
 * A caption and its value, one under the other, each with a ViewStyler style id.
 */
public final class LabelPairModel implements android.support.v4.content.ScreenComponent {
	private final Label caption;
	private final int captionStyle;
	private final Label value;
	private final int valueStyle;

	public LabelPairModel(final Label caption, final int captionStyle, final Label value, final int valueStyle) {
		this.caption = caption;
		this.captionStyle = captionStyle;
		this.value = value;
		this.valueStyle = valueStyle;
	}

	public final Label getCaption() {
		return this.caption;
	}

	public final int getCaptionStyle() {
		return this.captionStyle;
	}

	public final Label getValue() {
		return this.value;
	}

	public final int getValueStyle() {
		return this.valueStyle;
	}
}
