package unnamed;

/**
 * A button of a screen: the command its click sends to AppContext, its label, and whether it is
 * left out of the row.
 */
public final class ButtonModel {
	private final int command;
	private final Label label;
	private final boolean hidden;

	public ButtonModel(final int command, final Label label, final boolean hidden) {
		this.command = command;
		this.label = label;
		this.hidden = hidden;
	}

	public final int getCommand() {
		return this.command;
	}

	public final Label getLabel() {
		return this.label;
	}

	public final boolean isHidden() {
		return this.hidden;
	}
}
