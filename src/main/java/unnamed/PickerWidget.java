package unnamed;

import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The date and time input. Its selection is static so that it survives a redraw of the screen;
 * getValue is the chosen date and time in epoch milliseconds.
 */
public final class PickerWidget {
	private static Calendar selectedDate;
	private static DatePicker datePicker;
	private static TimePicker timePicker;
	private static long value;

	private PickerWidget() {
	}

	public static PickerWidget createPicker(final DatePickerModel model, final Calendar selected,
			final LinearLayout layout) {
		final Calendar c = selected != null ? selected : Calendar.getInstance();
		if (model.getLabel() != null) {
			layout.addView(ViewFactory.createTextView(layout.getContext(), model.getLabel().getText(),
					model.getLabel().getStyle(), null));
		}
		datePicker = new DatePicker(layout.getContext());
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		timePicker = new TimePicker(layout.getContext());
		timePicker.setIs24HourView(true);
		timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(c.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);
		select(c);
		return new PickerWidget();
	}

	/** Takes the pickers' current date and time as the selection. */
	public static void update() {
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getHour(), timePicker.getMinute());
		select(c);
	}

	private static void select(final Calendar c) {
		selectedDate = c;
		value = c.getTimeInMillis();
	}

	public static Calendar getSelectedDate() {
		return selectedDate;
	}

	public static DatePicker getDatePicker() {
		return datePicker;
	}

	public static TimePicker getTimePicker() {
		return timePicker;
	}

	public static long getValue() {
		return value;
	}

	public static void clearValue() {
		selectedDate = null;
		value = 0L;
	}
}
