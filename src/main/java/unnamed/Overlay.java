package unnamed;

/**
 * An image laid over a screen's background (ViewUtils.addOverlay).
 */
public final class Overlay {
	private final String imageName;

	public Overlay(final String imageName) {
		this.imageName = imageName;
	}

	public final String getImageName() {
		return this.imageName;
	}
}
