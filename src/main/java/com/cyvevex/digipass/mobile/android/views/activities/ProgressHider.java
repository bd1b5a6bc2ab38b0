package com.cyvevex.digipass.mobile.android.views.activities;

import unnamed.ProgressTimer;

/**
 * Sets the countdown bar to the time left and runs again every 100 ms until it is out.
 */
final class ProgressHider implements Runnable {
	private final DigipassActivity activity;

	ProgressHider(final DigipassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (this.activity.progressBar == null) {
			return;
		}
		final int remaining = ProgressTimer.getInstance().getRemaining();
		this.activity.progressBar.setProgress(remaining);
		if (remaining > 0) {
			this.activity.uiHandler.postDelayed(this, 100L);
		}
	}
}
