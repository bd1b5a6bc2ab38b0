package com.cyvevex.digipass.mobile.android.views.activities;

import unnamed.ActivationException;
import unnamed.ErrorModel;

/**
 * Draws the activity's current screen on the UI thread and starts its countdown, if any.
 */
final class ShowViewRunnable implements Runnable {
	private final DigipassActivity activity;

	ShowViewRunnable(final DigipassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			DigipassActivity.showView(this.activity, this.activity.screen);
			if (this.activity.progressBar != null) {
				this.activity.uiHandler.post(this.activity.progressRunnable);
			}
		} catch (ActivationException e) {
			this.activity.showError(new ErrorModel(e));
		}
	}
}
