package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.Intent;
import android.os.AsyncTask;

import com.cyvevex.digipass.mobile.android.core.ViewUtils;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.DeepLinkHandler;

/**
 * Runs the launch intent off the UI thread: a notification launch goes to handleNotification,
 * anything else starts the app with action 18. The activity is idle again when it ends.
 */
final class IntentTask extends AsyncTask<Intent, Void, Void> {
	private final DigipassActivity activity;

	IntentTask(final DigipassActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(final Intent... intents) {
		try {
			final Intent intent = intents[0];
			if (com.cyvevex.digipass.sdk.utils.notification.client.NotificationIntent.isNotification(intent)) {
				DigipassActivity.handleNotification(this.activity, intent);
			} else if (intent != null && intent.getData() != null) {
				// A launch URI (scheme://action?k=v) goes to the deep-link handler.
				DigipassActivity.resetState(this.activity, 0);
				AppContext.getInstance().setListener(this.activity);
				DeepLinkHandler.handleLaunchUri(intent.getData().toString());
			} else {
				DigipassActivity.resetState(this.activity, 0);
				AppContext.getInstance().setListener(this.activity);
				AppContext.getInstance().show(18);
			}
		} catch (Exception e) {
			ViewUtils.logError(e);
		} finally {
			DigipassActivity.markIdle(this.activity, true);
		}
		return null;
	}
}
