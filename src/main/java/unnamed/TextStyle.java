package unnamed;

/**
 * Size (sp, 0 keeps the default), colour (null keeps the default) and weight of a text.
 */
public final class TextStyle {
	private final float size;
	private final Rgb color;
	private final boolean bold;

	public TextStyle(final float size, final Rgb color, final boolean bold) {
		this.size = size;
		this.color = color;
		this.bold = bold;
	}

	public final float getSize() {
		return this.size;
	}

	public final Rgb getColor() {
		return this.color;
	}

	public final boolean isBold() {
		return this.bold;
	}
}
