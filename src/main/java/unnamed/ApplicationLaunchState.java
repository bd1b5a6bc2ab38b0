package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.SecureKeyStore;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * Runs the authentication application at its index of the applications list for the chosen
 * instance: response only, challenge/response or a signature over data fields. The code is shown
 * (screen 27), or opened in the application's response URL (%_OTP_%). Data fields passed by a launch
 * URI (DATA_FIELDS, AUTOLAUNCH) are used as they are; otherwise screen 26 asks for the password
 * (input 2, unless biometrics or the key cache keep it), the challenge (input 11) or the data
 * fields (inputs 20 + i).
 */
public final class ApplicationLaunchState extends AuthenticationFlow {

	private final int applicationIndex;

	public ApplicationLaunchState(final ActivityListener listener, final int applicationIndex) {
		super(listener);
		this.applicationIndex = applicationIndex;
	}

	private AuthenticationContext application() {
		return (AuthenticationContext) AbstractFlowManager.getActiveKeys().getApplicationConfig().getApplications().get(applicationIndex);
	}

	/** The data fields the application takes from the user: 0, 1 (the challenge) or more. */
	private static int fieldCount(final InstanceWrapper item, final int appIndex) {
		return android.support.v4.app.AppHelpers.isResponseOnly(item, appIndex) ? 0 : item.getDataFields(appIndex).getFieldCount();
	}

	/** The data fields a launch URI passed; an empty set (launch mode 2) leaves them to the user. */
	private static String[] passedFields() {
		final String[] passed = (String[]) ContextDataManager.get(ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);
		return passed == null || passed.length == 0 ? null : passed;
	}

	@Override
	protected void runPending() throws ActivationException {
		final AuthenticationContext application = application();
		checkRegion();
		if (!application.hasCryptoApplication()) {
			AppContext.getInstance().openMessage(android.support.v4.app.AppHelpers.responseMessage(application));
			clearSession();
			return;
		}
		final int count = passedFields() != null ? 0 : fieldCount(StorageManager.getCurrentStorageItem(), application.getCryptoApplicationIndex());
		if (count == 0 && passwordKept()) {
			generate();
			return;
		}
		final FlowConfiguration.AppSettings settings = AbstractFlowManager.getActiveKeys().getSettings();
		final ScreenModel screen = new ScreenModel(26, application.getName());
		if (!passwordKept()) {
			screen.add(new InputModel(2, settings.getMessage("PasswordLabel"), true, 40));
		}
		if (count == 1) {
			screen.add(new InputModel(11, settings.getMessage("ChallengeLabel"), false, 40));
		}
		for (int i = 0; count > 1 && i < count; i++) {
			screen.add(new InputModel(20 + i, new Label(settings.getMessage("DataFieldLabel").getText() + " " + (i + 1)), false, 40));
		}
		controller.launchView(screen.addButton(new ButtonModel(0, settings.getMessage("CancelButton"), false))
				.addButton(new ButtonModel(1, settings.getMessage("OkButton"), false)));
	}

	/** A finished geolocation check that found the device outside every configured region stops the operation. */
	static void checkRegion() throws ActivationException {
		if (!AbstractGeolocationManager.getInstance().isSucceeded()) {
			throw new ActivationException("GeolocationOutOfRegion",
					AbstractFlowManager.getActiveKeys().getSettings().getMessage("GeolocationOutOfRegion").getText());
		}
	}

	/** The code for the current instance, then its screen or the response URL. */
	private void generate() throws ActivationException {
		final AuthenticationContext application = application();
		final InstanceWrapper item = StorageManager.getCurrentStorageItem();
		final int appIndex = application.getCryptoApplicationIndex();
		final FlowConfiguration.AppSettings settings = AbstractFlowManager.getActiveKeys().getSettings();
		String[] fields = passedFields();
		if (fields == null) {
			final int count = fieldCount(item, appIndex);
			fields = count == 0 ? null : new String[count];
			for (int i = 0; i < count; i++) {
				fields[i] = controller.getInputValue(count == 1 ? 11 : 20 + i);
				if (DataFieldValidator.isInvalid(application, item, i, fields[i])) {
					final String key = count == 1 ? "ChallengeInvalid" : "DataFieldInvalid";
					throw new ActivationException(key, settings.getMessage(key).getText());
				}
			}
		}
		final String password;
		try {
			password = password();
		} catch (ActivationAbortException cancelled) {
			finish();
			return;
		}
		// Error texts of the SDK's codes come from the first activation step's application.
		final ActivationSession messages = ((ActivationContext) AbstractFlowManager.getActiveKeys().getPolicy().getSteps().get(0)).getSession();
		final String code = android.support.v4.app.AppHelpers.generateCode(messages, appIndex, password, fields, false).getOtp();
		if (!passwordKept()) {
			SecureKeyStore.storeKey(password);
		}
		if (!application.getResponseConfig().isResponseDisabled()) {
			final UrlMessage response = application.getResponseConfig().getResponseMessage();
			android.support.v4.app.AppHelpers.replaceToken(response, "%_OTP_%", code);
			clearSession();
			AppContext.getInstance().openMessage(response);
			return;
		}
		final ScreenModel screen = new ScreenModel(27, application.getName());
		screen.add(new LabelPairModel(settings.getMessage("CodeLabel"), 0, new Label(code), 1));
		controller.launchView(screen.addButton(new ButtonModel(0, settings.getMessage("OkButton"), false)));
	}

	/** Code 0 on the chooser: back home. */
	@Override
	protected void showNext() {
		finish();
	}

	/** Screen 26: 1 computes the code, 0 leaves; screen 27: any code leaves. */
	@Override
	protected void showNextAt(final int code) {
		try {
			if (controller.getState() == 26 && code == 1) {
				generate();
			} else {
				finish();
			}
		} catch (ActivationException ex) {
			controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
		}
	}

	private void finish() {
		clearSession();
		try {
			AppContext.getInstance().showHome();
		} catch (ActivationException ex) {
			controller.launchView(android.support.v4.app.AppHelpers.errorScreen(ex));
		}
	}
}
