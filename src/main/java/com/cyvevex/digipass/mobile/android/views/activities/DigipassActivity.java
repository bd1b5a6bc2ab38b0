/*
 * Draws each ScreenModel it is given as Android views, or starts the QR/Cronto scanner activity
 * when the screen asks for a scan. A flow controller drives it through the callback interfaces,
 * mainly launchView, showError, showMessage, getInputValue and the state accessors. Inputs created
 * while building a screen are kept in inputValues by id, and scan results are stored there under
 * ids 12 and 15. getInputValue reads them back. onResume either redraws the current screen or runs
 * an IntentTask on the pending intent, and onStop waits for idle before it exits or resets.
 * showError and showMessage block their caller until the posted UI runnable reports the dialog as
 * shown.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Refah_OTP_v2.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.ViewUtils;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKConstants;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.NotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.ActivationException;
import unnamed.ActivityListener;
import unnamed.ButtonModel;
import unnamed.CryptoUtils;
import unnamed.DatePickerModel;
import unnamed.DialogModel;
import unnamed.DigipassCallbacks;
import unnamed.EulaModel;
import unnamed.ErrorModel;
import unnamed.GradientBackground;
import unnamed.ImageComponent;
import unnamed.ImageModel;
import unnamed.InputModel;
import unnamed.ItemModel;
import unnamed.LabelPairModel;
import unnamed.ListModel;
import unnamed.MenuItemModel;
import unnamed.NotificationException;
import unnamed.PickerWidget;
import unnamed.ProgressModel;
import unnamed.ProgressTimer;
import unnamed.ResourceManager;
import unnamed.ScreenCallbacks;
import unnamed.ScreenModel;
import unnamed.Session;
import unnamed.TextModel;
import unnamed.ViewFactory;
import unnamed.ViewModel;
import unnamed.ViewStyler;

/**
 * Activity that acts as the display side of the flow: it turns screen models into views and scan
 * results into input values, and passes user commands to AppContext.getInstance().show.
 */
public class DigipassActivity extends Activity implements DigipassCallbacks, ScreenCallbacks, ActivityListener {
	/**
	 * Integer.MAX_VALUE means no orientation has been captured yet. The field is static, so the
	 * first capture lasts for the life of the process and applies to every later instance.
	 */
	private static int savedOrientation = Integer.MAX_VALUE;
	/** The visible buttons share their row equally. */
	static final LinearLayout.LayoutParams BUTTON_LAYOUT_PARAMS = new LinearLayout.LayoutParams(0,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
	public int defaultTimeout = 50;
	AlertDialog alertDialog;
	/**
	 * Set right after the scanner activity is started. onResume and awaitIdleAndCleanUp branch on
	 * it, and onResume and resetToStart clear it.
	 */
	boolean awaitingScan = false;
	/**
	 * While true, onTimeout does not show command 20. dismissProgressDialog clears it.
	 */
	boolean busy;
	/**
	 * Views to grey out on a disabled screen. It is filled while components and buttons are added
	 * and then passed to GradientBackground.disableViews.
	 */
	ArrayList dynamicViews;
	LinearLayout rootLayout;
	/**
	 * Last screen handed to launchView. onResume redraws it, and resetToStart sets it to null so
	 * the next resume runs the intent task instead.
	 */
	ScreenModel screen;
	private PickerWidget picker;
	private DisplayMetrics displayMetrics;
	private ScreenStateReceiver screenReceiver;
	/**
	 * Maps an input id to an EditText, a PickerWidget or a String. getInputValue resolves each
	 * kind differently.
	 */
	private SparseArray inputValues;
	/**
	 * Header menu items that are not the settings icon. onPrepareOptionsMenu builds the options
	 * menu from them.
	 */
	private ArrayList menuItems;
	private Menu optionsMenu;
	/**
	 * Launch or new intent that has not yet been processed. runIntentTask consumes it and sets it
	 * to null.
	 */
	private Intent pendingIntent;
	private IntentTask intentTask;
	Session session;
	/**
	 * State id of the last shown screen, or the value set through setState or reset to 0. Back
	 * handling and scan results compare against it.
	 */
	int state;
	ProgressBar progressBar;
	ProgressDialog progressDialog;
	/**
	 * volatile because the intent task changes it while awaitIdleAndCleanUp polls it on the UI
	 * thread. It is false from runIntentTask until markIdle.
	 */
	volatile boolean idle;
	boolean errorShown;
	ProgressHider progressRunnable;
	Handler uiHandler;

	public DigipassActivity() {
		this.inputValues = new SparseArray();
		this.busy = false;
		this.dynamicViews = new ArrayList();
		this.menuItems = new ArrayList();
		this.progressRunnable = new ProgressHider(this);
		// new Handler() binds to the looper of the thread that constructs the activity.
		// awaitIdleAndCleanUp and resetInputs post to and remove from this handler.
		this.uiHandler = new Handler();
		this.idle = true;
		this.errorShown = false;
	}

	/**
	 * Static setter for nested classes. It sets state to 0 and returns 0 whatever value is passed.
	 */
	static int resetState(final DigipassActivity activity, final int value) {
		activity.state = 0;
		return 0;
	}

	/**
	 * Acts only when the intent is a notification. It first resets to the start screen with
	 * success false, then restores flow state from the payload, sets state to 0, registers the
	 * activity as listener and shows command 18. A NotificationException is swallowed, so the
	 * current screen stays as it was.
	 */
	static void handleNotification(final DigipassActivity activity, final Intent intent) {
		try {
			if (com.cyvevex.digipass.sdk.utils.notification.client.NotificationIntent.isNotification(intent)) {
				final String notification = com.cyvevex.digipass.sdk.utils.notification.client.NotificationIntent.getPayload(intent);
				activity.resetToStart(false);
				NotificationManager.restoreState(notification, false, false);
				activity.state = 0;
				AppContext.getInstance().setListener(activity);
				AppContext.getInstance().show(18);
			}
		} catch (NotificationException ex) {
		}
	}

	/**
	 * Records the screen's state id, then takes one of two paths. A scanner screen starts the
	 * scanner for request code 0, whose result arrives in onActivityResult. Any other screen is
	 * rebuilt from an empty root: header, a title sized to fit, then either the EULA or the
	 * components and buttons.
	 */
	static void showView(final DigipassActivity activity, final ScreenModel screen)
			throws ActivationException {
		activity.state = screen.getStateId();
		if (screen.isScannerView()) {
			final Intent intent = new Intent(activity, KillableQRCodeScannerSDKActivity.class);
			// Scan type 0 asks for a QR code, type 1 for a Cronto code, and any other value for both (3).
			switch (screen.getScanCodeType()) {
			case 0: {
				intent.putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.QR_CODE);
				break;
			}
			case 1: {
				intent.putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.CRONTO_CODE);
				break;
			}
			default: {
				intent.putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, 3);
				break;
			}
			}
			activity.startActivityForResult(intent, 0);
			// Set after the start so the onResume that follows the scanner does not redraw this
			// screen.
			activity.awaitingScan = true;
		} else {
			// Clears the previous screen's views so the new header and content do not stack under
			// them.
			activity.rootLayout.removeAllViews();
			final boolean disabled = screen.isDisabled();
			final boolean isState40 = screen.getStateId() == 40;
			((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.header, activity.rootLayout);
			final TextView title = (TextView) activity.findViewById(R.id.header_title);
			final RelativeLayout header = (RelativeLayout) activity.findViewById(R.id.header_container);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			final List components = screen.getComponents();
			// Width of the settings icon shown in the header, if any
			int iconWidth = 0;
			// Only the first header settings icon counts. Its width comes from loadMenuIcon, so it
			// is the density-scaled size, for example 100 px at high density.
			if (components != null) {
				for (final android.support.v4.content.ScreenComponent component : (List<android.support.v4.content.ScreenComponent>) components) {
					if (component instanceof MenuItemModel) {
						final MenuItemModel item = (MenuItemModel) component;
						if (item.isHeaderMenu() && item.isSettingsIcon()) {
							iconWidth = activity.loadMenuIcon(item).getBitmap().getWidth();
							break;
						}
					}
				}
			}
			// Shrinks the title until it fits beside the icon
			float textSize = title.getTextSize();
			// The size is in pixels and is applied before each measurement, then lowered
			// 1 px per pass. With a 720 px display and a 75 px icon, the title must measure at
			// most 645 px.
			do {
				// As a do-while, this runs at least once, so the pixel size is applied even when
				// the title already fits.
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				textSize -= 1.0f;
			} while (title.getPaint().measureText(screen.getTitle())
					> activity.getWindowManager().getDefaultDisplay().getWidth() - iconWidth);
			title.setText(screen.getTitle());
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextColor(Color.rgb(screen.getTitleColor().getRed(), screen.getTitleColor().getGreen(),
					screen.getTitleColor().getBlue()));
			header.setBackgroundColor(Color.rgb(screen.getHeaderColor().getRed(),
					screen.getHeaderColor().getGreen(), screen.getHeaderColor().getBlue()));
			final int orientation = activity.getResources().getConfiguration().orientation;
			// An empty landscape name falls back to the normal image.
			final String imageName = !CryptoUtils.isEmpty(screen.getLandscapeImageName()) && orientation == Configuration.ORIENTATION_LANDSCAPE
					? screen.getLandscapeImageName() : screen.getImageName();
			// Only the first component is checked. A EulaModel there replaces the whole content
			// with the EULA layout, and the other components are not drawn.
			if (screen.getComponents() != null && screen.getComponents().get(0) instanceof EulaModel) {
				activity.showEula(screen, (EulaModel) screen.getComponents().get(0));
			} else {
				final LinearLayout content = ViewUtils.createContentLayout(activity.rootLayout, imageName,
						screen.getOverlay(), screen.getGradient(), disabled, isState40);
				ViewStyler.applyStyle(content, screen.getStateId());
				// Cleared here so only this screen's views are disabled by the call below.
				activity.dynamicViews.clear();
				activity.addComponents(screen.getComponents(), disabled, content);
				activity.addButtons(screen.getButtons(), disabled, content);
				// Runs after both components and buttons are added, so the list is complete.
				GradientBackground.disableViews(activity.dynamicViews);
			}
		}
	}

	/**
	 * Static helper for nested classes. It clears errorShown and always returns false.
	 */
	static boolean clearErrorShown(final DigipassActivity activity, final boolean value) {
		activity.errorShown = false;
		return false;
	}

	/**
	 * Static helper for nested classes. It sets idle, which ends the polling in
	 * awaitIdleAndCleanUp, and always returns true.
	 */
	static boolean markIdle(final DigipassActivity activity, final boolean value) {
		activity.idle = true;
		return true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// Listens for screen on and off. onDestroy unregisters the same receiver.
			this.screenReceiver = new ScreenStateReceiver(this);
			this.registerReceiver(this.screenReceiver, filter);
			// Kept so that onResume can hand it to the IntentTask.
			this.pendingIntent = this.getIntent();
			// The no-title feature has to be requested before setContentView.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.activity_digipass);
			this.rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);
			// Publishes this activity and its display through static application accessors.
			DPMobileApplication.setActivity(this);
			DPMobileApplication.setDisplay(this.getWindowManager().getDefaultDisplay());
			if (DigipassActivity.savedOrientation == Integer.MAX_VALUE) {
				DigipassActivity.savedOrientation = this.getRequestedOrientation();
			}
			// A portrait request captured once is reapplied to every later instance.
			if (DigipassActivity.savedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			// Read by loadMenuIcon and addMenuItem to size icons for the screen density.
			this.displayMetrics = this.getResources().getDisplayMetrics();
			final String splashscreen = ResourceManager.getString("splashscreenImage");
			// The splash image named in resources is shown from the images folder until the first
			// screen is drawn.
			ViewFactory.loadBackground(this, this.rootLayout, "images/" + splashscreen);
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Android calls onResume after onNewIntent, so the stored intent is processed there.
		this.pendingIntent = intent;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			try {
				if (this.awaitingScan) {
					this.awaitingScan = false;
					if (com.cyvevex.digipass.sdk.utils.notification.client.NotificationIntent.isNotification(this.pendingIntent)) {
						this.runIntentTask();
					}
				} else if (this.screen != null
						&& !com.cyvevex.digipass.sdk.utils.notification.client.NotificationIntent.isNotification(this.pendingIntent)) {
					this.launchView(this.screen);
				} else {
					this.runIntentTask();
				}
			} catch (NotificationException ex) {
			}
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	/**
	 * Marks the activity busy for awaitIdleAndCleanUp and nulls pendingIntent after handing it
	 * over, so the same intent is not processed twice.
	 */
	private void runIntentTask() {
		this.idle = false;
		(this.intentTask = new IntentTask(this)).execute(new Intent[]{this.pendingIntent});
		this.pendingIntent = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.awaitIdleAndCleanUp();
	}

	/**
	 * Checks again every 100 ms until idle is set again, without blocking the UI thread that the
	 * intent task may be waiting on. idle is volatile so the check sees the change.
	 */
	protected final void awaitIdleAndCleanUp() {
		try {
			if (!this.idle) {
				this.uiHandler.postDelayed(this::awaitIdleAndCleanUp, 100L);
				return;
			}
			if (!this.awaitingScan) {
				this.exitOrReturn();
			} else {
				this.resetInputs();
			}
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Pairs with the registerReceiver call in onCreate.
			this.unregisterReceiver(this.screenReceiver);
			System.gc();
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		try {
			this.optionsMenu = menu;
			if (this.menuItems.size() == 0) {
				return false;
			}
			menu.clear();
			for (final MenuItemModel item : (ArrayList<MenuItemModel>) this.menuItems) {
				menu.add(0, item.getItemId(), 0, item.getLabel().getText())
						.setIcon(this.loadMenuIcon(item));
			}
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			// The menu item id equals the MenuItemModel's item id, so that id goes straight to
			// AppContext as a command.
			AppContext.getInstance().show(item.getItemId());
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		try {
			this.errorShown = false;
			if (requestCode == 0) {
				switch (resultCode) {
				// RESULT_ERROR and 3 come from the scanner activity.
				case RESULT_CANCELED: {
					AppContext.getInstance().show(0);
					break;
				}
				case RESULT_OK: {
					final String inputValue = data
							.getStringExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT);
					// The raw scanned text is stored as a String under id 12, so getInputValue
					// returns it unchanged.
					this.inputValues.put(12, inputValue);
					final Integer codeType = data.getIntExtra(
							QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, 0);
					Integer encoding = 0;
					// A Cronto code stores "1". A QR code and any other type store "0".
					switch (codeType) {
					case QRCodeScannerSDKConstants.CRONTO_CODE: {
						encoding = 1;
						break;
					}
					case QRCodeScannerSDKConstants.QR_CODE: {
						encoding = 0;
						break;
					}
					}
					// Stored as text, for example "1" for a Cronto code, under id 15 beside the
					// scan result.
					this.inputValues.put(15, encoding.toString());
					// Action 17 goes through handleAction when AppHelpers.isBiometricUsed() holds and the state is
					// neither 33 nor 34. Otherwise it goes through dispatch.
					if (android.support.v4.app.AppHelpers.isBiometricUsed()
							&& this.state != 33
							&& this.state != 34) {
						AppContext.getInstance().show(17);
						break;
					}
					AppContext.getInstance().hide(17);
					break;
				}
				// Error codes -4503 and -4502 both give the CameraPermissionRequired message. Any
				// other code fills the InternalError message, with the numeric code put in place
				// of %_ErrorCode_%; a code of -4510 would be inserted as "-4510".
				case QRCodeScannerSDKConstants.RESULT_ERROR: {
					final QRCodeScannerSDKException exc = (QRCodeScannerSDKException) data.getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION);
					ActivationException ex = null;
					switch (exc.getErrorCode()) {
					case -4503:
					case -4502: {
						ex = new ActivationException(
								AbstractFlowManager.getActiveKeys().getSettings()
										.getMessage("CameraPermissionRequired")
										.getText());
						break;
					}
					default: {
						String message = AbstractFlowManager.getActiveKeys().getSettings().getMessage("InternalError").getText();
						message = android.support.v4.app.AppHelpers.replace(
								message,
								"%_ErrorCode_%", Integer.toString(exc
										.getErrorCode()));
						ex = new ActivationException(message, exc);
						break;
					}
					}
					// Set before showError so that code reacting to the error dialog can see that
					// a scanner error is being shown.
					this.errorShown = true;
					this.showError(new ErrorModel(ex));
					break;
				}
				// A scanner result of 3 ends the flow in the same way as a normal stop.
				case 3: {
					this.exitOrReturn();
					break;
				}
				}
			}
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	public void onUserInteraction() {
		try {
			super.onUserInteraction();
			// Each user interaction is reported to AppContext.
			AppContext.touch();
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	public final void onTimeout() {
		try {
			// No timeout command is sent while a progress dialog has marked the activity busy.
			if (!this.busy) {
				AppContext.getInstance().show(20);
			}
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	public final String getInputValue(final int id) {
		try {
			final Object value = this.inputValues.get(id, null);
			if (value == null) {
				return null;
			}
			if (value instanceof EditText) {
				return ((EditText) value).getText().toString();
			}
			if (value instanceof PickerWidget) {
				final long picked = PickerWidget.getValue();
				this.inputValues.remove(id);
				PickerWidget.clearValue();
				return Long.toString(picked);
			}
			if (value instanceof String) {
				return (String) value;
			}
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
		return null;
	}

	@Override
	public final int getState() {
		return this.state;
	}

	@Override
	public final void setState(final int state) {
		this.state = state;
	}

	@Override
	public final void exitApplication() {
		try {
			AppContext.getInstance().shutdown();
			this.finish();
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	public final void launchView(final ScreenModel screen) {
		this.screen = screen;
		this.runOnUiThread(new ShowViewRunnable(this));
	}

	@Override
	public final void showError(final ErrorModel error) {
		final Lock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();
		final Boolean[] shown = {false};
		this.runOnUiThread(new ShowErrorRunnable(this, error, lock,
				shown, condition));
		lock.lock();
		try {
			while (!shown[0]) {
				condition.await();
			}
		} catch (InterruptedException ex) {
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final void showMessage(final DialogModel dialog) {
		final Lock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();
		final Boolean[] shown = {false};
		this.runOnUiThread(new ShowDialogRunnable(this, dialog, lock,
				shown, condition));
		lock.lock();
		try {
			while (!shown[0]) {
				condition.await();
			}
		} catch (InterruptedException ex) {
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final void dismissProgressDialog() {
		try {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
				this.busy = false;
			}
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			if (this.state == 22) {
				PickerWidget.clearValue();
			}
			AppContext.getInstance().show(0);
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	@Override
	public void finish() {
		super.finish();
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			ViewUtils.logError(e);
		}
	}

	/**
	 * Fills the root with the EULA layout, background and text, then wires the first two screen
	 * buttons. Any exception is wrapped in an ActivationException.
	 */
	final void showEula(final ScreenModel screen, final EulaModel eula)
			throws ActivationException {
		try {
			final LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.eula, this.rootLayout);
			final RelativeLayout eulaRelativeLayout = (RelativeLayout) this
					.findViewById(R.id.eula_container);
			if (screen.getOverlay() != null) {
				ViewUtils.addOverlay(screen.getOverlay(),
						eulaRelativeLayout);
			}
			final BitmapDrawable drawable = ViewUtils.loadImage(screen
					.getImageName());
			final GradientBackground background = new GradientBackground(
					eulaRelativeLayout, drawable, screen.getGradient());
			eulaRelativeLayout.setBackgroundDrawable(background);
			ViewStyler.applyStyle(eulaRelativeLayout,
					screen.getStateId());
			final TextView textView = (TextView) eulaRelativeLayout
					.findViewById(R.id.eula_text);
			String eulaText;
			String chunk;
			int lineBreak;
			// Appends the text in chunks of at most 4096 characters, cut at the last line break
			for (eulaText = readEulaFile(eula.getFileName()); eulaText.length() > 0; eulaText = eulaText
					.substring((lineBreak != -1 ? 1 : 0) + chunk.length())) {
				int endIndex = 4096;
				if (eulaText.length() <= 4096) {
					endIndex = eulaText.length();
				}
				chunk = eulaText.substring(0, endIndex);
				lineBreak = -1;
				if (endIndex == 4096) {
					lineBreak = chunk.lastIndexOf("\n");
					if (lineBreak != -1) {
						chunk = chunk.substring(0, lineBreak);
					}
				}
				textView.append(lineBreak != -1 ? chunk + "\n" : chunk);
			}
			ViewFactory.styleTextView(textView, eula.getTextStyle(), null);
			// Exactly the buttons at index 0 and 1 are read. Command 17 is wired to the OK button
			// and any other command to the Cancel button.
			for (int i = 0; i < 2; ++i) {
				final ButtonModel button = (ButtonModel) screen.getButtons().get(i);
				Button b = null;
				if (button.getCommand() == 17) {
					b = (Button) eulaRelativeLayout
							.findViewById(R.id.command_ok);
					ViewStyler.applyTextStyle(b,
							button.getCommand());
					b.setOnClickListener(
							new OkClickListener(this));
				} else {
					b = (Button) eulaRelativeLayout
							.findViewById(R.id.command_cancel);
					ViewStyler.applyTextStyle(b,
							button.getCommand());
					b.setOnClickListener(
							new CancelClickListener(this));
				}
				b.setText(button.getLabel().getText());
			}
		} catch (Exception e) {
			throw new ActivationException(
					"Error while displaying EULA content.", e);
		}
	}

	/**
	 * Reads the asset eula/<fileName> one byte at a time. ByteArrayOutputStream.toString decodes
	 * with the platform default charset. The stream is closed in finally whether the read succeeds
	 * or fails.
	 */
	private static String readEulaFile(final String fileName)
			throws IOException, ActivationException {
		InputStream is = null;
		try {
			is = DPMobileApplication.getAssetManager().open("eula/" + fileName);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (int nextByte = is.read(); nextByte != -1; nextByte = is
					.read()) {
				bos.write(nextByte);
			}
			return bos.toString();
		} catch (Resources.NotFoundException e) {
			// Both the not-found and read-failure cases become an ActivationException that keeps
			// the original cause.
			throw new ActivationException("The specified EULA file was not found.", e);
		} catch (IOException e2) {
			throw new ActivationException("Unable to read EULA file."
					+ " Process has been stopped.", e2);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	final void addComponents(final List components, final boolean disabled,
			final LinearLayout layout) throws ActivationException {
		if (components != null) {
			// Iterates over a copy of the list rather than the caller's list itself.
			final ArrayList copy = new ArrayList(components.size());
			for (final android.support.v4.content.ScreenComponent o : (List<android.support.v4.content.ScreenComponent>) components) {
				copy.add(o);
			}
			for (final android.support.v4.content.ScreenComponent component : (ArrayList<android.support.v4.content.ScreenComponent>) copy) {
				if (component instanceof InputModel) {
					final InputModel im = (InputModel) component;
					final EditText editText = ViewFactory.createInput(this,
							im, layout, disabled, this.dynamicViews);
					// The EditText itself is stored, so getInputValue returns whatever the user
					// has typed at read time.
					this.inputValues.put(im.getId(), editText);
				} else if (component instanceof LabelPairModel) {
					final LabelPairModel lpm = (LabelPairModel) component;
					final TextView label = ViewFactory.createTextView(this,
							lpm.getCaption().getText(), lpm.getCaption()
									.getStyle(), null);
					ViewStyler.applyStyle(label, lpm.getCaptionStyle());
					layout.addView(label);
					final TextView text = ViewFactory.createTextView(this,
							lpm.getValue().getText(), lpm.getValue()
									.getStyle(), null);
					ViewStyler.applyTextStyle(text, lpm.getValueStyle());
					layout.addView(text);
					// Adds 12 dp below each value, which separates one label pair from the next.
					final int top = text.getPaddingTop();
					text.setPadding(text.getPaddingLeft(), top,
							text.getPaddingRight(), text.getPaddingBottom()
									+ ViewUtils.dpToPx(12));
				} else if (component instanceof MenuItemModel) {
					final MenuItemModel item = (MenuItemModel) component;
					// A header settings icon goes on the header button. Other header items wait in
					// menuItems for the options menu, and non-header items are drawn inline.
					if (item.isHeaderMenu()) {
						if (item.isSettingsIcon()) {
							final BitmapDrawable img = this
									.loadMenuIcon(item);
							ViewFactory.setHeaderIcon(
									(ImageButton) this
											.findViewById(R.id.header_settings),
									item, img);
						} else {
							this.menuItems.add(item);
						}
					} else {
						ViewFactory.addMenuItem(item, layout,
								this.displayMetrics, this.screen.getLayoutMode(),
								disabled, this.dynamicViews);
					}
				} else if (component instanceof ViewModel) {
					final ViewModel vm = (ViewModel) component;
					ViewFactory.addViewModel(this, vm, layout);
				} else if (component instanceof ItemModel) {
					ViewFactory.addItem(this, (ItemModel) component,
							layout, disabled, this.dynamicViews);
				} else if (component instanceof ProgressModel) {
					final ProgressModel pm = (ProgressModel) component;
					// The timer is reset before it starts, and the bar's maximum uses the same
					// total. With a maxValue of 30, both get 30000, so the timer and the bar count
					// in the same units.
					ProgressTimer.getInstance().reset();
					final int totalTime = pm.getMaxValue() * 1000;
					ProgressTimer.getInstance().start(totalTime);
					this.progressBar = (ProgressBar) LayoutInflater.from(
							this).inflate(R.layout.progressbar,
							null);
					final LinearLayout vertical = new LinearLayout(
							DPMobileApplication.getContext());
					vertical.setOrientation(LinearLayout.VERTICAL);
					vertical.setLayoutParams(ViewUtils.defaultLayoutParams);
					this.progressBar.setMax(totalTime);
					final int red = pm.getColor().getRed();
					final int green = pm.getColor().getGreen();
					final int blue = pm.getColor().getBlue();
					String redString = Integer.toHexString(red);
					String greenString = Integer.toHexString(green);
					String blueString = Integer.toHexString(blue);
					// Each channel is padded to two hex digits so parseColor gets six digits. For
					// example, (5, 128, 255) becomes "#0580ff".
					if (redString.length() == 1) {
						redString = "0" + redString;
					}
					if (greenString.length() == 1) {
						greenString = "0" + greenString;
					}
					if (blueString.length() == 1) {
						blueString = "0" + blueString;
					}
					final String hexString = "#" + redString
							+ greenString + blueString;
					final float[] outerRadii = {5.0f, 5.0f, 5.0f, 5.0f,
							5.0f, 5.0f, 5.0f, 5.0f};
					final RoundRectShape shape = new RoundRectShape(outerRadii,
							null, null);
					final ShapeDrawable progressDrawable = new ShapeDrawable(
							shape);
					progressDrawable.getPaint().setColor(Color.parseColor(hexString));
					// Clipped from the left, horizontally, as progress grows.
					final ClipDrawable progress = new ClipDrawable(
							progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
					this.progressBar.setProgressDrawable(progress);
					this.progressBar.setBackgroundDrawable(DPMobileApplication
							.getContext().getResources()
							.getDrawable(android.R.drawable.progress_horizontal));
					this.progressBar.setId(R.id.progress_bar);
					vertical.addView(this.progressBar);
					if (!CryptoUtils.isEmpty(pm.getLabelText().getText())) {
						final TextView counterTextView = ViewFactory.createTextView(
								DPMobileApplication.getContext(), pm
										.getLabelText().getText(),
								pm.getLabelText().getStyle(), null);
						vertical.addView(counterTextView);
						ViewStyler.applyStyle(counterTextView,
								pm.getLabelStyle());
					}
					layout.addView(vertical);
					// Only on a disabled screen is the whole progress block added to the views to
					// grey out.
					if (disabled) {
						this.dynamicViews.add(vertical);
					}
				} else if (component instanceof DatePickerModel) {
					final DatePickerModel datePickerModel = (DatePickerModel) component;
					// A date already chosen in the shared picker state is carried into the new
					// picker.
					if (PickerWidget.getSelectedDate() != null) {
						this.picker = PickerWidget.createPicker(
								datePickerModel, PickerWidget.getSelectedDate(),
								layout);
					} else {
						this.picker = PickerWidget.createPicker(
								datePickerModel, null, layout);
					}
					PickerWidget.getDatePicker().init(PickerWidget.getDatePicker().getYear(), PickerWidget.getDatePicker().getMonth(),
							PickerWidget.getDatePicker().getDayOfMonth(),
							new DateChangedListener(this));
					PickerWidget.getTimePicker()
							.setOnTimeChangedListener(
									new TimeChangedListener(
											this));
					// Stored under id 10, so getInputValue returns the picked value once and then
					// removes the entry.
					this.inputValues.put(10, this.picker);
				} else if (component instanceof TextModel) {
					final TextView textView = ViewFactory
							.createLabel((TextModel) component);
					if (disabled) {
						this.dynamicViews.add(textView);
					}
					layout.addView(textView);
				} else if (component instanceof ImageModel) {
					final ImageComponent image = ((ImageModel) component)
							.getImage();
					ViewFactory.addImage(image, layout, this.screen.getLayoutMode(),
							disabled, this.dynamicViews);
				} else {
					// ListModel is the last type checked. Anything else is skipped.
					if (!(component instanceof ListModel)) {
						continue;
					}
					final ListModel list = (ListModel) component;
					ViewFactory.addList(this, list, layout);
				}
			}
		}
	}

	private BitmapDrawable loadMenuIcon(final MenuItemModel item)
			throws ActivationException {
		int iconDimension = 40;
		switch (this.displayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW: {
			iconDimension = 25;
			break;
		}
		case DisplayMetrics.DENSITY_MEDIUM: {
			iconDimension = 40;
			break;
		}
		case DisplayMetrics.DENSITY_TV: {
			iconDimension = 75;
			break;
		}
		case DisplayMetrics.DENSITY_HIGH: {
			iconDimension = 100;
			break;
		}
		case DisplayMetrics.DENSITY_XHIGH: {
			iconDimension = 150;
			break;
		}
		case DisplayMetrics.DENSITY_XXHIGH: {
			iconDimension = 300;
			break;
		}
		case DisplayMetrics.DENSITY_XXXHIGH: {
			iconDimension = 600;
			break;
		}
		}
		final Bitmap menuIcon = ViewUtils.loadImage(item.getLabel().getIconPath()).getBitmap();
		final Bitmap bitmap = Bitmap.createScaledBitmap(menuIcon,
				iconDimension, iconDimension, true);
		final BitmapDrawable img = new BitmapDrawable(this.getResources(),
				bitmap);
		img.setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);
		return img;
	}

	final void addButtons(final List buttons, final boolean disabled,
			final LinearLayout layout) {
		if (buttons != null) {
			final LinearLayout horizontalLayout = ViewFactory
					.createButtonRow(this);
			layout.addView(horizontalLayout);
			for (final Object button : buttons) {
				final ButtonModel buttonData = (ButtonModel) button;
				if (buttonData != null) {
					if (buttonData.isHidden()) {
						continue;
					}
					final Button b = ViewFactory.createButton(this,
							buttonData.getCommand(), buttonData.getLabel()
									.getText(), BUTTON_LAYOUT_PARAMS);
					horizontalLayout.addView(b);
					b.setOnClickListener((View.OnClickListener) AppContext
							.getInstance());
					// Only the buttons of a disabled screen are tracked for greying out.
					if (!disabled) {
						continue;
					}
					this.dynamicViews.add(b);
				}
			}
		}
	}

	/**
	 * Returns the activity to a blank input state. It hides the keyboard, clears each EditText,
	 * drops all inputs and menu items, ends the session, stops the progress timer along with any
	 * pending hider runnable, and dismisses open dialogs.
	 */
	final void resetInputs() {
		final InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (this.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		}
		// Text is cleared while the map still holds the EditTexts, because the clear below drops
		// the references.
		for (int i = 0; i < this.inputValues.size(); ++i) {
			final Object value = this.inputValues
					.get(this.inputValues.keyAt(i));
			if (value instanceof EditText) {
				((EditText) value).getText().clear();
			}
		}
		this.inputValues.clear();
		this.menuItems.clear();
		if (this.optionsMenu != null) {
			this.optionsMenu.clear();
			this.optionsMenu.close();
		}
		if (this.session != null) {
			this.session.end();
			this.session = null;
		}
		if (this.progressBar != null) {
			this.uiHandler.removeCallbacks(this.progressRunnable);
			ProgressTimer.getInstance().stop();
			this.progressBar = null;
		}
		if (this.alertDialog != null && this.alertDialog.isShowing()) {
			this.alertDialog.dismiss();
		}
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}

	/**
	 * The CloseOnExit setting decides the outcome: finish(), which also kills the process, or a
	 * reset to the start screen.
	 */
	private void exitOrReturn() {
		if (AbstractFlowManager.getActiveKeys().getSettings().isCloseOnExit()) {
			this.finish();
		} else {
			this.resetToStart(true);
		}
	}

	/**
	 * Clears the flow state with the success flag and forgets the current screen, so the next
	 * onResume takes the intent-task path. It also drops any pending scan wait, then posts
	 * ReturnToStartRunnable to the UI thread.
	 */
	private void resetToStart(final boolean success) {
		AppContext.getInstance().clearState(success);
		this.screen = null;
		this.awaitingScan = false;
		this.runOnUiThread(new ReturnToStartRunnable(this));
	}
}
