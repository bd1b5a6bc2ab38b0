/*
 * Builds and shows an indeterminate, cancelable ProgressDialog with the model's message, then
 * stores it in the activity and sets its busy flag. SignallingRunnable.run calls show, and
 * afterwards sets shown[0] and signals the condition even if show throws.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.cyvevex.dp4mobile.common.managers.AppContext;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import unnamed.DialogModel;

/**
 * Shows the wait dialog (cancelling it resets the current state), marks the activity busy and
 * releases the waiting caller.
 */
final class ShowDialogRunnable extends SignallingRunnable {
	private final DigipassActivity activity;
	private final DialogModel dialog;

	ShowDialogRunnable(final DigipassActivity activity, final DialogModel dialog, final Lock lock,
			final Boolean[] shown, final Condition condition) {
		super(lock, shown, condition);
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	void show() {
		final ProgressDialog progress = new ProgressDialog(this.activity);
		progress.setMessage(this.dialog.getMessage());
		progress.setIndeterminate(true);
		progress.setCancelable(true);
		// The cast needs the AppContext instance to implement OnCancelListener; cancelling the
		// dialog notifies it.
		progress.setOnCancelListener((DialogInterface.OnCancelListener) AppContext.getInstance());
		progress.show();
		this.activity.progressDialog = progress;
		this.activity.busy = true;
	}
}
