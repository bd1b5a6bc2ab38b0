package unnamed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Style hooks keyed by state, command or style id. applyStyle gives a view the screen padding;
 * applyTextStyle sets a text's weight when the id is a Typeface style (0 normal, 1 bold, 2 italic,
 * 3 both) and leaves other ids unchanged.
 */
public final class ViewStyler {
	private ViewStyler() {
	}

	public static void applyStyle(final View view, final int id) {
		final int pad = com.cyvevex.digipass.mobile.android.core.ViewUtils.dpToPx(8);
		view.setPadding(pad, view.getPaddingTop(), pad, view.getPaddingBottom());
		if (view instanceof TextView) {
			applyTextStyle((TextView) view, id);
		}
	}

	public static void applyTextStyle(final TextView view, final int id) {
		if (id >= Typeface.NORMAL && id <= Typeface.BOLD_ITALIC) {
			view.setTypeface(view.getTypeface(), id);
		}
	}
}
