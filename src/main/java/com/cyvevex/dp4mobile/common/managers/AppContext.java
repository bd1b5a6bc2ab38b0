package com.cyvevex.dp4mobile.common.managers;

import android.content.Context;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.util.List;

import unnamed.ActivationContext;
import unnamed.ActivationException;
import unnamed.ActivationStateBase;
import unnamed.ApplicationLaunchState;
import unnamed.AuthenticationContext;
import unnamed.ActivityListener;
import unnamed.ButtonModel;
import unnamed.Label;
import unnamed.LicenseInstance;
import unnamed.LicenseStore;
import unnamed.MenuItemModel;
import unnamed.ScreenModel;
import unnamed.UrlMessage;

/**
 * The app controller. A subclass must set instance before getInstance is called. It holds the
 * activity (listener), the current state and instance, routes the user's actions to the current
 * state, and runs the start: configuration, store, then the home screen.
 */
public abstract class AppContext {
	protected static AppContext instance;

	private LicenseInstance currentInstance;

	private volatile ActivityListener listener;

	private volatile ActivationStateBase state;

	private int rootingStatus;

	/** Built from the configuration's default store template by InitializationThread. */
	LicenseStore licenseStore;

	final Context storeContext = DPMobileApplication.getContext();

	private long serverTime;

	public static AppContext getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AppContext not initialized");
		}
		return instance;
	}

	public LicenseInstance getCurrentInstance() {
		return currentInstance;
	}

	public void setCurrentInstance(LicenseInstance currentInstance) {
		this.currentInstance = currentInstance;
	}

	/** The server time offset in seconds, as the last server answer gave it. */
	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public ActivityListener getListener() {
		return listener;
	}

	public void setListener(ActivityListener listener) {
		this.listener = listener;
	}

	public ActivationStateBase getCurrentState() {
		return state;
	}

	public void setState(ActivationStateBase state) {
		this.state = state;
	}

	LicenseStore getLicenseStore() {
		return licenseStore;
	}

	/**
	 * A user action: the current state's onAction. With no state, action 18 is the start and
	 * action 0 (back, or OK on the start's error screen) leaves the app.
	 */
	public void show(int action) {
		ActivationStateBase current = state;
		if (action >= 4000 && action < 5000 && listener != null && listener.getState() == 21) {
			// Home's application entries (4000 + the index in the applications list) start it.
			state = new ApplicationLaunchState(listener, action - 4000);
			state.checkGeolocation();
		} else if (current != null) {
			current.onAction(action);
		} else if (action == 18) {
			start();
		} else if (action == 0 && listener != null) {
			listener.exitApplication();
		} else if (action >= 1000 && action < 2000) {
			startActivation(action - 1000);
		}
	}

	// activation flows: the home's activation entries start an activation; the settings menu's 0 ends one
	/** Starts the activation of the configuration's step (serial or licence, as the policy says) with a new instance. */
	private void startActivation(int step) {
		unnamed.ActivationFlow flow = AbstractFlowManager.getActiveKeys().getPolicy().isSerialActivation()
				? new unnamed.SerialActivationState(listener) : new unnamed.LicenseActivationState(listener);
		flow.currentStep = (ActivationContext) AbstractFlowManager.getActiveKeys().getPolicy().getSteps().get(step);
		setCurrentInstance(null);
		state = flow;
		flow.checkGeolocation();
	}

	/** Ends the running flow: the pending credential becomes the current instance, and home shows. */
	public void complete(LicenseInstance pending, ActivityListener listener) {
		setListener(listener);
		state = null;
		setCurrentInstance(pending);
		try {
			showHome();
		} catch (ActivationException e) {
			listener.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
		}
	}

	/** The scanner's result (DigipassActivity's only call): the current state's onAction, whose scan steps read input 12. */
	public void hide(int result) {
		if (state != null) {
			state.onAction(result);
		}
	}

	/** The wait dialog was cancelled: the current state's onCancel. */
	public void reset() {
		if (state != null) {
			state.onCancel();
		}
	}

	private void start() {
		try {
			prepareLaunch(false);
			NotificationManager.refreshNotification();
			showHome();
		} catch (ActivationException e) {
			listener.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
		}
	}

	/**
	 * Loads what the start needs once: the flow configuration (AbstractFlowManager.initialize), the
	 * licence store, and the InitializationThread that builds the store object. With clear, the
	 * current state is dropped first (an external launch).
	 */
	public void prepareLaunch(boolean clear) throws ActivationException {
		if (clear) {
			clearState(false);
		}
		if (AbstractFlowManager.getActiveKeys() == null) {
			AbstractFlowManager.getInstance().initialize();
		}
		if (StorageManager.getInstance().getStore() == null) {
			StorageManager.getInstance().loadStorage();
		}
		GeolocationTask.start();
		if (licenseStore == null) {
			new InitializationThread(this).start();
		}
	}

	/** Drops the current state and session data; on leaving the app also the cached key. */
	public void clearState(boolean leaving) {
		state = null;
		ContextDataManager.clear();
		clearOperations();
		if (leaving) {
			SecureKeyStore.clearKeyBytes();
		}
	}

	public void shutdown() {
		clearState(true);
		SecureKeyStore.stopWatchdog();
	}

	/**
	 * The home screen (state 21, the settings menu whose codes ActivationFlow.handleNavigation
	 * reads): one entry per activation step of the configuration (1000 + its index), and a close
	 * button (0). With no current state, show(1000 + i) starts the activation of step i.
	 */
	public void showHome() throws ActivationException {
		// Home ends the running flow: its entries start a new one.
		state = null;
		Context context = DPMobileApplication.getContext();
		ScreenModel home = new ScreenModel(21, context.getString(com.Refah_OTP_v2.R.string.app_name));
		// The stored instances, by name, with the chooser's codes (300 + index).
		List<LicenseInstance> instances = StorageManager.getInstance().getStore().getInstances();
		for (int i = 0; i < instances.size(); i++) {
			home.add(new unnamed.ItemModel(300 + i, new Label(instances.get(i).getName())));
		}
		List steps = AbstractFlowManager.getActiveKeys().getPolicy().getSteps();
		for (int i = 0; i < steps.size(); i++) {
			home.add(new MenuItemModel(1000 + i, new Label(((ActivationContext) steps.get(i)).getName()), false, false));
		}
		List applications = AbstractFlowManager.getActiveKeys().getApplicationConfig().getApplications();
		for (int i = 0; i < applications.size(); i++) {
			if (applications.get(i) instanceof AuthenticationContext) {
				home.add(new MenuItemModel(4000 + i, new Label(((AuthenticationContext) applications.get(i)).getName()), false, false));
			}
		}
		home.addButton(new ButtonModel(0, new Label(context.getString(android.R.string.cancel)), false));
		listener.launchView(home);
	}

	public void showRoot() throws ActivationException {
		showHome();
	}

	public void showLogin() throws ActivationException {
		showHome();
	}

	public void showSearch() throws ActivationException {
		showHome();
	}

	public void showNextPage() throws ActivationException {
		showHome();
	}

	/** Opens a URL message, with the stored IVR post-dial settings put back into it. */
	public void openMessage(UrlMessage message) throws ActivationException {
		IvrPostdHandler.restorePostd(message);
		openUrl(message);
	}

	/** The app's version name. */
	public static String getVersion() {
		try {
			Context context = DPMobileApplication.getContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** The user touched the screen: the key cache's idle time starts again. */
	public static void touch() {
		SecureKeyStore.scheduleRefresh();
	}

	/** checkRoot's answer, asked once: 1 not rooted, 2 rooted, 0 when the check failed. */
	public int getRootingStatus() {
		if (rootingStatus == 0) {
			try {
				rootingStatus = checkRoot();
			} catch (ActivationException e) {
				return 0;
			}
		}
		return rootingStatus;
	}

	public abstract String getDefaultIvrPostd();

	public abstract String getDefaultIvrPause();

	public abstract void openUrl(UrlMessage request) throws ActivationException;

	public abstract String getPlatformName();

	public abstract boolean hasCamera();

	public abstract byte checkRoot() throws ActivationException;

	public abstract void beginOperation();

	public abstract void endOperation();

	public abstract void clearOperations();

	public abstract boolean tryBeginOperation();
}
