/*
 * Carries IVR dialing settings from response parameters into storage and back into response URLs.
 * updateIvrPostdState first scans, once per process, the enabled response templates of every
 * authentication and URL-response application for a ";postd=" token, and only when one exists
 * saves IVRPOSTD, IVRPAUSE and IVRENABLED as one "0"-joined string. restorePostd reads that string
 * back and either replaces the ";postd=" and "p" tokens in a message or cuts its URLs at
 * ";postd=".
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import unnamed.CryptoUtils;
import unnamed.AuthenticationContext;
import unnamed.ResponseConfig;
import unnamed.UrlResponseContext;
import unnamed.UrlMessage;

public final class IvrPostdHandler {

	/**
	 * Set by the first updateIvrPostdState call and never reset, so later configuration changes do
	 * not change ivrPostdFound.
	 */
	private static boolean initialized = false;
	private static boolean ivrPostdFound = false;

	public static void updateIvrPostdState(Hashtable responseParameters) {
		if (!initialized) {
			List<UrlMessage> templates = new ArrayList<UrlMessage>();
			List applications = AbstractFlowManager.getActiveKeys().getApplicationConfig().getApplications();
			for (int i = 0; i < applications.size(); i++) {
				Object application = applications.get(i);
				if (application instanceof AuthenticationContext) {
					ResponseConfig responseConfig = ((AuthenticationContext) application).getResponseConfig();
					if (!responseConfig.isResponseDisabled()) {
						templates.add(responseConfig.getResponseMessage());
					}
				} else if (application instanceof UrlResponseContext) {
					UrlResponseContext urlResponse = (UrlResponseContext) application;
					if (!urlResponse.getResponseConfig().isResponseDisabled()) {
						templates.add(urlResponse.getResponseConfig().getResponseMessage());
					}
				}
			}
			for (int i = 0; i < templates.size(); i++) {
				if (android.support.v4.app.AppHelpers.containsToken(templates.get(i), ";postd=")) {
					ivrPostdFound = true;
					break;
				}
			}
			initialized = true;
		}
		
		if (ivrPostdFound) {
			String ivrPostd = (String) responseParameters.get("IVRPOSTD");
			String ivrPause = (String) responseParameters.get("IVRPAUSE");
			String ivrEnabled = (String) responseParameters.get("IVRENABLED");
			
			// Saved when an enabled flag is present, or when both postd and pause are present.
			if (!CryptoUtils.isEmpty(ivrEnabled) || (!CryptoUtils.isEmpty(ivrPostd) && !CryptoUtils.isEmpty(ivrPause))) {
				// stored as postd, pause and enabled flag separated by "0"; a missing postd or pause
				// is stored as the default that restorePostd uses without stored settings
				ivrPostd = (ivrPostd == null ? AppContext.getInstance().getDefaultIvrPostd() : ivrPostd) + "0"
						+ (ivrPause == null ? AppContext.getInstance().getDefaultIvrPause() : ivrPause) + "0" + ivrEnabled;
				StorageManager.getInstance().getStore().setIvrSettings(ivrPostd);
				// Written to storage at once so restorePostd can read the settings back later.
				StorageManager.getInstance().saveStorage();
			}
		}
	}

	public static void restorePostd(UrlMessage message) {
		if (android.support.v4.app.AppHelpers.containsToken(message, ";postd=")) {
			// Without stored settings IVR stays enabled and the defaults are used.
			boolean ivrEnabled = true;
			String ivrSettings = StorageManager.getInstance().getStore().getIvrSettings();
			String ivrPostdPart;
			String ivrPausePart;
			// The stored value is split at the last two "0" characters, so dial digits in the postd
			// part stay whole. For example, "A0C0DEF0true" gives postd "A0C" and pause "DEF", with
			// IVR enabled. IVR is enabled only when the last part is exactly "true".
			if (!CryptoUtils.isEmpty(ivrSettings) && ivrSettings.indexOf("0") != -1) {
				int pauseEnd = ivrSettings.lastIndexOf("0");
				int postdEnd = ivrSettings.lastIndexOf("0", pauseEnd - 1);
				ivrPostdPart = ivrSettings.substring(0, postdEnd);
				ivrPausePart = ivrSettings.substring(postdEnd + 1, pauseEnd);
				ivrEnabled = "true".equals(ivrSettings.substring(pauseEnd + 1));
			} else {
				ivrPostdPart = AppContext.getInstance().getDefaultIvrPostd();
				ivrPausePart = AppContext.getInstance().getDefaultIvrPause();
			}

			if (ivrEnabled) {
				// A part equal to its own token is left alone, since replacing it would change
				// nothing.
				if (!";postd=".equals(ivrPostdPart)) {
					android.support.v4.app.AppHelpers.replaceToken(message, ";postd=", ivrPostdPart);
				}
				if (!"p".equals(ivrPausePart)) {
					android.support.v4.app.AppHelpers.replaceToken(message, "p", ivrPausePart);
				}
			} else {
				// With IVR disabled, both the URL and the alternate URL are cut just before
				// ";postd=", dropping the token and everything after it.
				String url = message.getUrl();
				int postdIndex = url.indexOf(";postd=");
				message.setUrl(url.substring(0, postdIndex));

				String alternateUrl = message.getAlternateUrl();
				postdIndex = alternateUrl.indexOf(";postd=");
				message.setAlternateUrl(alternateUrl.substring(0, postdIndex));
			}
		}
	}
}
