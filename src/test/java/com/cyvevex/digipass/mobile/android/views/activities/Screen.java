package com.cyvevex.digipass.mobile.android.views.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: runs the loopers until the screen settles, reads its texts, saves a PNG. */
final class Screen {
	private Screen() {
	}

	/** Idles the main looper (background tasks run meanwhile) until the texts stay the same. */
	static List<String> settle(Activity activity) throws InterruptedException {
		List<String> last = null;
		for (int round = 0, same = 0; round < 300 && same < 15; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			List<String> now = texts(activity);
			same = now.equals(last) ? same + 1 : 0;
			last = now;
		}
		return last;
	}

	/** The texts of the visible views, then those of a showing dialog. */
	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	static View find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the window into a PNG; false where the graphics can't draw here. */
	static boolean savePng(Activity activity, File file) {
		try {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Throwable e) {
			return false;
		}
	}
}
