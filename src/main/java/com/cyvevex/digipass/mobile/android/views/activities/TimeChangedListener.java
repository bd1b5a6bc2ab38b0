/*
 * Listens to a TimePicker and, on each time change, calls PickerWidget.update with no arguments;
 * the hour and minute given to the callback are not passed on.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.TimePicker;

import unnamed.PickerWidget;

/**
 * A new time in the picker becomes the selection.
 */
final class TimeChangedListener implements TimePicker.OnTimeChangedListener {
	private final DigipassActivity activity;

	TimeChangedListener(final DigipassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeChanged(final TimePicker view, final int hour, final int minute) {
		PickerWidget.update();
	}
}
