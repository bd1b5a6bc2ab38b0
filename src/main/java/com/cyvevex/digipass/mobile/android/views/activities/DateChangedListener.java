/*
 * Listens to a DatePicker and, on each date change, calls PickerWidget.update with no arguments;
 * the year, month and day given to the callback are not passed on.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.DatePicker;

import unnamed.PickerWidget;

/**
 * A new date in the picker becomes the selection.
 */
final class DateChangedListener implements DatePicker.OnDateChangedListener {
	private final DigipassActivity activity;

	DateChangedListener(final DigipassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDateChanged(final DatePicker view, final int year, final int month, final int day) {
		PickerWidget.update();
	}
}
