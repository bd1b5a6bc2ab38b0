package unnamed;

import java.util.List;

/**
 * A list of ItemModel entries under an optional caption.
 */
public final class ListModel implements android.support.v4.content.ScreenComponent {
	private final Label caption;
	private final List items;

	public ListModel(final Label caption, final List items) {
		this.caption = caption;
		this.items = items;
	}

	public final Label getCaption() {
		return this.caption;
	}

	public final List getItems() {
		return this.items;
	}
}
