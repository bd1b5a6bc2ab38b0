package unnamed;

/**
 * An image from the assets' images folder.
 */
public final class ImageComponent implements android.support.v4.content.ScreenComponent {
	private final String imageName;

	public ImageComponent(final String imageName) {
		this.imageName = imageName;
	}

	public final String getImageName() {
		return this.imageName;
	}
}
