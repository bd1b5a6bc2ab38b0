package com.cyvevex.digipass.mobile.android.views.activities;

import unnamed.ResourceManager;
import unnamed.ViewFactory;

/**
 * Back to the splash: clears the screen and the state id. The next onResume starts the flow again.
 */
final class ReturnToStartRunnable implements Runnable {
	private final DigipassActivity activity;

	ReturnToStartRunnable(final DigipassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.rootLayout.removeAllViews();
		DigipassActivity.resetState(this.activity, 0);
		ViewFactory.loadBackground(this.activity, this.activity.rootLayout,
				"images/" + ResourceManager.getString("splashscreenImage"));
	}
}
