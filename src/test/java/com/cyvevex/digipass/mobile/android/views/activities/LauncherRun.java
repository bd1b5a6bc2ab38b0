package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.Refah_OTP_v2.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): DigipassActivity started as the launcher starts it. Prints what the
 * screen shows and, run with -Drobolectric.graphicsMode=NATIVE, saves target/screen.png. With no
 * vendor-signed configuration the start ends at the app's configuration error.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
	@Test
	public void startFromLauncherEndsAtConfigurationError() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class, launch).setup().get();
		List<String> texts = Screen.settle(activity);
		System.out.println("Screen:\n  " + String.join("\n  ", texts));
		File png = new File("target/screen.png");
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			System.out.println(Screen.savePng(activity, png) ? "Saved " + png : "No PNG: native graphics not available");
		}
		assertTrue(texts.toString(), texts.contains(activity.getString(R.string.xmlSigningErrorMessage)));
	}
}
