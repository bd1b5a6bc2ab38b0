package unnamed;

/**
 * A tappable entry of the content (an instance, an option): its click sends the action code.
 */
public final class ItemModel implements android.support.v4.content.ScreenComponent {
	private final int actionId;
	private final Label label;

	public ItemModel(final int actionId, final Label label) {
		this.actionId = actionId;
		this.label = label;
	}

	public final int getActionId() {
		return this.actionId;
	}

	public final Label getLabel() {
		return this.label;
	}
}
