package unnamed;

/**
 * A screen component showing one image.
 */
public final class ImageModel implements android.support.v4.content.ScreenComponent {
	private final ImageComponent image;

	public ImageModel(final ImageComponent image) {
		this.image = image;
	}

	public final ImageComponent getImage() {
		return this.image;
	}
}
