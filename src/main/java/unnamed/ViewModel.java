package unnamed;

/**
 * A value shown large and centred, such as a one-time password.
 */
public final class ViewModel implements android.support.v4.content.ScreenComponent {
	private final Label value;

	public ViewModel(final Label value) {
		this.value = value;
	}

	public final Label getValue() {
		return this.value;
	}
}
