package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.view.Display;

import unnamed.AppSecurityManager;
import unnamed.DeviceInfoManager;
import unnamed.EncodedStringManager;
import unnamed.FingerprintManager;
import unnamed.HttpConnectionManager;
import unnamed.LegacyStorageMigrationManager;
import unnamed.PushNotificationManager;
import unnamed.SecureStorageManager;
import unnamed.ValidatorManager;
import unnamed.XmlProfileManager;

/**
 * The application: keeps its context and the current Activity for the managers, and at its start
 * creates every manager, in the order their calls need.
 */
public class DPMobileApplication extends Application {
	private static Context context;

	private static Activity activity;

	private static Display display;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		XmlProfileManager.init();
		HttpConnectionManager.init();
		DeviceInfoManager.init();
		EncodedStringManager.init();
		ValidatorManager.init(context);
		AppSecurityManager.init();
		FingerprintManager.init(context);
		SecureStorageManager.init(context);
		LegacyStorageMigrationManager.init(context);
		PushNotificationManager.init();
	}

	public static Context getContext() {
		return context;
	}

	public static AssetManager getAssetManager() {
		return context.getAssets();
	}

	public static void setActivity(Activity current) {
		activity = current;
	}

	public static void setDisplay(Display current) {
		display = current;
	}

	/** The current Activity. */
	public static Activity getActivity() {
		return activity;
	}

	/** This device's identifier (ANDROID_ID). */
	public static String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** This install's identifier: the time the package was first installed. */
	public static String getInstallId() {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
