package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.ArrayList;

/**
 * A screen background: the screen's image scaled to the view, with its gradient drawn over it.
 */
public class GradientBackground extends android.graphics.drawable.Drawable {
	private final View view;
	private final BitmapDrawable image;
	private final Gradient gradient;
	private final Paint paint = new Paint();

	public GradientBackground(final View view, final BitmapDrawable image, final Gradient gradient) {
		this.view = view;
		this.image = image;
		this.gradient = gradient;
	}

	/** Views collected while a screen is disabled stay disabled. */
	public static void disableViews(final ArrayList views) {
		for (final Object v : views) {
			((View) v).setEnabled(false);
		}
	}

	@Override
	public void draw(final Canvas canvas) {
		final Rect bounds = this.getBounds();
		if (this.image != null) {
			this.image.setBounds(bounds);
			this.image.draw(canvas);
		}
		if (this.gradient != null) {
			final Rgb top = this.gradient.getTop();
			final Rgb bottom = this.gradient.getBottom();
			this.paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
					Color.argb(160, top.getRed(), top.getGreen(), top.getBlue()),
					Color.argb(160, bottom.getRed(), bottom.getGreen(), bottom.getBlue()),
					Shader.TileMode.CLAMP));
			canvas.drawRect(bounds, this.paint);
		}
	}

	@Override
	public void setAlpha(final int alpha) {
		this.paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter) {
		this.paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
