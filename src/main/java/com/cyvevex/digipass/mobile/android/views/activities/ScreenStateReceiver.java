package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turning the screen off is handled like leaving the app; turning it on is ignored.
 */
final class ScreenStateReceiver extends BroadcastReceiver {
	private final DigipassActivity activity;

	ScreenStateReceiver(final DigipassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			this.activity.awaitIdleAndCleanUp();
		}
	}
}
