package unnamed;

/**
 * A date and time input (PickerWidget); the chosen time is read back as input 10.
 */
public final class DatePickerModel implements android.support.v4.content.ScreenComponent {
	private final Label label;

	public DatePickerModel(final Label label) {
		this.label = label;
	}

	public final Label getLabel() {
		return this.label;
	}
}
