package com.cyvevex.digipass.mobile.android.core;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.InputStream;

import unnamed.Gradient;
import unnamed.GradientBackground;
import unnamed.Overlay;

/**
 * Helpers of the screen layout: the content area, images from the assets, dp sizes, logging.
 */
public final class ViewUtils {
	public static LinearLayout.LayoutParams defaultLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	private ViewUtils() {
	}

	/**
	 * Adds the body under the header: the background image with the gradient, the overlay, and a
	 * scrolling vertical layout that receives the components and buttons, which is returned.
	 */
	public static LinearLayout createContentLayout(final LinearLayout root, final String imageName,
			final Overlay overlay, final Gradient gradient, final boolean disabled, final boolean isState40) {
		final RelativeLayout body = new RelativeLayout(root.getContext());
		body.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		body.setBackground(new GradientBackground(body, loadImage(imageName), gradient));
		if (overlay != null) {
			addOverlay(overlay, body);
		}
		final ScrollView scroll = new ScrollView(root.getContext());
		final LinearLayout content = new LinearLayout(root.getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(content, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
				ScrollView.LayoutParams.WRAP_CONTENT));
		body.addView(scroll, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		root.addView(body);
		return content;
	}

	public static void addOverlay(final Overlay overlay, final RelativeLayout layout) {
		final BitmapDrawable image = loadImage(overlay.getImageName());
		if (image != null) {
			final ImageView view = new ImageView(layout.getContext());
			view.setImageDrawable(image);
			layout.addView(view);
		}
	}

	/** The image images/name from the assets, or null for no name or an unreadable file. */
	public static BitmapDrawable loadImage(final String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		try (InputStream in = DPMobileApplication.getAssetManager().open("images/" + name)) {
			return new BitmapDrawable(DPMobileApplication.getContext().getResources(),
					BitmapFactory.decodeStream(in));
		} catch (Exception e) {
			logError(e);
			return null;
		}
	}

	public static int dpToPx(final int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static void logError(final Exception e) {
		Log.e("DigipassActivity", String.valueOf(e.getMessage()), e);
	}
}
