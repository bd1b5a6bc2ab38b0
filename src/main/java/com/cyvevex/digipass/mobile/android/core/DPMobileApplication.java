package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.provider.Settings;

/**
 * The application: keeps its context and the current Activity for the managers.
 */
public class DPMobileApplication extends Application {
	private static Context context;

	private static Activity activity;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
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

	/** The current Activity. */
	public static Activity d() {
		return activity;
	}

	/** This device's identifier (ANDROID_ID). */
	public static String a() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** This install's identifier: the time the package was first installed. */
	public static String b() {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
