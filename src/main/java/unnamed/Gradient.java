package unnamed;

/**
 * The colour wash GradientBackground draws over a screen's image, from top to bottom.
 */
public final class Gradient {
	private final Rgb top;
	private final Rgb bottom;

	public Gradient(final Rgb top, final Rgb bottom) {
		this.top = top;
		this.bottom = bottom;
	}

	public final Rgb getTop() {
		return this.top;
	}

	public final Rgb getBottom() {
		return this.bottom;
	}
}
