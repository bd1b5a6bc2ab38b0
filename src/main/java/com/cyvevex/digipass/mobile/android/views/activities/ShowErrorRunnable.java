package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.AlertDialog;

import com.cyvevex.dp4mobile.common.managers.AppContext;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import unnamed.ErrorModel;

/**
 * Shows the error dialog, then releases the waiting caller at once (not on OK: showError may be
 * called on the UI thread itself). OK after a scanner error leaves the scan step like a cancel.
 */
final class ShowErrorRunnable extends SignallingRunnable {
	private final DigipassActivity activity;
	private final ErrorModel error;

	ShowErrorRunnable(final DigipassActivity activity, final ErrorModel error, final Lock lock,
			final Boolean[] shown, final Condition condition) {
		super(lock, shown, condition);
		this.activity = activity;
		this.error = error;
	}

	@Override
	void show() {
		this.activity.alertDialog = new AlertDialog.Builder(this.activity).setMessage(this.error.getMessage())
				.setCancelable(false).setPositiveButton(android.R.string.ok, (dialog, which) -> {
					final boolean scanError = this.activity.errorShown;
					DigipassActivity.clearErrorShown(this.activity, false);
					if (scanError) {
						AppContext.getInstance().show(0);
					}
				}).show();
	}
}
