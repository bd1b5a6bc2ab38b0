package unnamed;

/**
 * A menu entry with its action code. Header entries go to the options menu, or to the header's
 * settings button when isSettingsIcon; the others are drawn in the content.
 */
public final class MenuItemModel implements android.support.v4.content.ScreenComponent {
	private final int itemId;
	private final Label label;
	private final boolean headerMenu;
	private final boolean settingsIcon;

	public MenuItemModel(final int itemId, final Label label, final boolean headerMenu,
			final boolean settingsIcon) {
		this.itemId = itemId;
		this.label = label;
		this.headerMenu = headerMenu;
		this.settingsIcon = settingsIcon;
	}

	public final int getItemId() {
		return this.itemId;
	}

	public final Label getLabel() {
		return this.label;
	}

	public final boolean isHeaderMenu() {
		return this.headerMenu;
	}

	public final boolean isSettingsIcon() {
		return this.settingsIcon;
	}
}
