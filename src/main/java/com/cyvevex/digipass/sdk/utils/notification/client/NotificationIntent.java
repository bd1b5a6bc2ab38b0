package com.cyvevex.digipass.sdk.utils.notification.client;

import android.content.Intent;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import unnamed.NotificationConfig;
import unnamed.NotificationException;

/**
 * Reads a push-notification launch: an intent of the MIME type that the notification settings
 * (assets/vasco-notifications.properties) name, carrying the payload as its text extra.
 */
public final class NotificationIntent {
	private NotificationIntent() {
	}

	/** True for a notification launch; false for null, or when no notification settings exist. */
	public static boolean isNotification(final Intent intent) throws NotificationException {
		if (intent == null || !NotificationConfig.isConfigured(DPMobileApplication.getContext())) {
			return false;
		}
		return NotificationConfig.getInstance(DPMobileApplication.getContext()).getMimeType()
				.equals(intent.getType());
	}

	/** The payload, in the form NotificationManager.restoreState reads. */
	public static String getPayload(final Intent intent) throws NotificationException {
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
