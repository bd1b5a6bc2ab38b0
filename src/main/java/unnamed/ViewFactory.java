/*
 * Builds Android views from the screen-model components and adds each one to the caller's layout.
 * Text-bearing views all pass through createTextView and styleTextView, so that size, colour,
 * typeface and weight are applied the same way everywhere. Input, menu, item and image builders
 * also record the view in the caller's dynamicViews list when the disabled flag is set, and only
 * then. Action views carry an action id and share the AppContext as their click listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.ViewUtils;
import com.cyvevex.dp4mobile.common.managers.AppContext;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Makes the views of the screen model's components. Everything clickable is an ActionView whose
 * click listener is the AppContext, which sends the view's action code.
 */
public final class ViewFactory {
	/**
	 * Only static helpers, so no instances.
	 */
	private ViewFactory() {
	}

	public static void loadBackground(final Activity activity, final LinearLayout layout, final String assetPath) {
		// try-with-resources closes the asset stream. Any failure, such as a missing asset, is
		// logged and the layout keeps its current background.
		try (InputStream in = activity.getAssets().open(assetPath)) {
			layout.setBackground(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeStream(in)));
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	public static void styleTextView(final TextView view, final TextStyle style, final Typeface typeface) {
		// The typeface is set before the null-style return, so a caller's typeface applies even
		// without a style.
		if (typeface != null) {
			view.setTypeface(typeface);
		}
		if (style == null) {
			return;
		}
		// Sizes are in sp, so they follow the user's font scale; 0 or less keeps the default.
		if (style.getSize() > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getSize());
		}
		if (style.getColor() != null) {
			// Color.rgb gives a fully opaque colour.
			view.setTextColor(Color.rgb(style.getColor().getRed(), style.getColor().getGreen(),
					style.getColor().getBlue()));
		}
		if (style.isBold()) {
			// Passing the current typeface keeps its family and adds only the weight, which is why
			// bold comes after the typeface was set.
			view.setTypeface(view.getTypeface(), Typeface.BOLD);
		}
	}

	public static TextView createTextView(final Context context, final String text, final TextStyle style,
			final Typeface typeface) {
		final TextView view = new TextView(context);
		view.setLayoutParams(ViewUtils.defaultLayoutParams);
		view.setText(text);
		styleTextView(view, style, typeface);
		return view;
	}

	/**
	 * No activity is passed in, so the application context is used, with no typeface override.
	 */
	public static TextView createLabel(final TextModel model) {
		return createTextView(DPMobileApplication.getContext(), model.getText().getText(),
				model.getText().getStyle(), null);
	}

	public static EditText createInput(final Activity activity, final InputModel model, final LinearLayout layout,
			final boolean disabled, final ArrayList dynamicViews) {
		// The label is added first, so it appears above its field in the layout.
		if (model.getLabel() != null) {
			final TextView label = createTextView(activity, model.getLabel().getText(), model.getLabel().getStyle(),
					null);
			layout.addView(label);
		}
		final EditText input = new EditText(activity);
		input.setLayoutParams(ViewUtils.defaultLayoutParams);
		input.setSingleLine(true);
		if (model.isPassword()) {
			// Password fields mask their text; other fields keep the default input type.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// For example, a max length of 40 gives a LengthFilter that stops typing after 40
		// characters; 0 leaves the field unlimited.
		if (model.getMaxLength() > 0) {
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(model.getMaxLength()) });
		}
		layout.addView(input);
		// dynamicViews is touched only when disabled is true, so callers passing false may pass
		// null.
		if (disabled) {
			dynamicViews.add(input);
		}
		return input;
	}

	/** Shows the header's settings button; its click sends the item's action code. */
	public static void setHeaderIcon(final ImageButton button, final MenuItemModel item, final BitmapDrawable icon) {
		button.setImageDrawable(icon);
		button.setVisibility(View.VISIBLE);
		// The lambda captures the item and calls show with its id, instead of going through the
		// shared ActionView listener.
		button.setOnClickListener(v -> AppContext.getInstance().show(item.getItemId()));
	}

	public static void addMenuItem(final MenuItemModel item, final LinearLayout layout, final DisplayMetrics metrics,
			final int layoutMode, final boolean disabled, final ArrayList dynamicViews) {
		final ActionView view = actionView(layout.getContext(), item.getItemId(), item.getLabel());
		final BitmapDrawable icon = ViewUtils.loadImage(item.getLabel().getIconPath());
		if (icon != null) {
			// The icon is 32 dp; at density 2.0 that is 64 px. setCompoundDrawables uses the
			// drawable's bounds, so they must be set first.
			final int size = Math.round(32 * metrics.density);
			icon.setBounds(0, 0, size, size);
			view.setCompoundDrawables(icon, null, null, null);
		}
		layout.addView(view);
		if (disabled) {
			dynamicViews.add(view);
		}
	}

	public static void addViewModel(final Activity activity, final ViewModel model, final LinearLayout layout) {
		final TextView view = createTextView(activity, model.getValue().getText(), model.getValue().getStyle(), null);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		// The 32 sp size applies only when there is no style at all; a style with size 0 leaves
		// the default size.
		if (model.getValue().getStyle() == null) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		}
		layout.addView(view);
	}

	public static void addItem(final Activity activity, final ItemModel item, final LinearLayout layout,
			final boolean disabled, final ArrayList dynamicViews) {
		final ActionView view = actionView(activity, item.getActionId(), item.getLabel());
		layout.addView(view);
		if (disabled) {
			dynamicViews.add(view);
		}
	}

	public static void addImage(final ImageComponent image, final LinearLayout layout, final int layoutMode,
			final boolean disabled, final ArrayList dynamicViews) {
		final ImageView view = new ImageView(layout.getContext());
		view.setImageDrawable(ViewUtils.loadImage(image.getImageName()));
		view.setLayoutParams(ViewUtils.defaultLayoutParams);
		layout.addView(view);
		if (disabled) {
			dynamicViews.add(view);
		}
	}

	public static void addList(final Activity activity, final ListModel list, final LinearLayout layout) {
		if (list.getCaption() != null) {
			layout.addView(createTextView(activity, list.getCaption().getText(), list.getCaption().getStyle(), null));
		}
		// Items are cast to ItemModel and added as enabled, so the null dynamicViews list is never
		// used.
		for (final Object item : list.getItems()) {
			addItem(activity, (ItemModel) item, layout, false, null);
		}
	}

	public static LinearLayout createButtonRow(final Activity activity) {
		final LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(ViewUtils.defaultLayoutParams);
		return row;
	}

	public static Button createButton(final Activity activity, final int command, final String text,
			final LinearLayout.LayoutParams params) {
		// The command becomes the button's action code; the layout params come from the caller so
		// that a row can weight its buttons.
		final ActionView button = new ActionView(activity, command);
		button.setText(text);
		button.setLayoutParams(params);
		return button;
	}

	private static ActionView actionView(final Context context, final int actionId, final Label label) {
		final ActionView view = new ActionView(context, actionId);
		view.setLayoutParams(ViewUtils.defaultLayoutParams);
		view.setText(label.getText());
		styleTextView(view, label.getStyle(), null);
		// One listener serves every action view; the action id stored in each view tells which
		// code is sent.
		view.setOnClickListener((View.OnClickListener) AppContext.getInstance());
		return view;
	}
}
