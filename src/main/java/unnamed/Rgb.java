package unnamed;

/**
 * A colour of the screen model as red, green and blue parts, each 0..255.
 */
public final class Rgb {
	private final int red;
	private final int green;
	private final int blue;

	public Rgb(final int red, final int green, final int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public final int getRed() {
		return this.red;
	}

	public final int getGreen() {
		return this.green;
	}

	public final int getBlue() {
		return this.blue;
	}
}
