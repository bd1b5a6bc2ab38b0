package unnamed;

import java.util.List;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * Serial-number activation. Offline: serial suffix and activation code (screen 9, with the XERC
 * when the step sends extra data), then the password (10). Online: the registration identifier and
 * activation password (12) go to the server, whose answer holds the activation data; then the
 * password (13). Screen 21 is the settings menu. Inputs: 1 serial suffix, 2 password, 3 activation
 * code, 4 user identifier, 5 activation password, 7 registration identifier, 8 XERC, 14 password
 * confirmation. Code 0 cancels on every screen.
 */
public final class SerialActivationState extends ActivationFlow {

	public SerialActivationState(ActivityListener controller) {
		super(controller);
	}

	/** An activation launched with its data: only the password remains to be typed. */
	public final void fillLicenseData(String serialSuffix, String activationCode, String erc, String userId, String challenge) {
		ContextDataManager.put(serialSuffix, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.put(activationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.put(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.put(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.put(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.AUTOLAUNCH);
		initSession();
		controller.launchView(passwordScreen(currentStep, 10));
	}

	@Override
	protected void startFlow() {
		updateVisibility();
		MessageBundle messages = currentStep.getMessages();
		ScreenModel screen;
		if (messages.isOnlineActivation()) {
			screen = new ScreenModel(12, messages.getMessage("ActivationTitle").getText());
			add(screen, 7, messages.getMessage("RegistrationIdentifierLabel"), false);
			if (messages.isPasswordRequired()) {
				add(screen, 5, messages.getMessage("ActivationPasswordLabel"), true);
			}
		} else {
			screen = new ScreenModel(9, messages.getMessage("ActivationTitle").getText());
			add(screen, 1, messages.getMessage("SerialNumberLabel"), false);
			add(screen, 3, messages.getMessage("ActivationCodeLabel"), false);
			if (messages.getSettings().isEnabled()) {
				add(screen, 8, messages.getMessage("ExtraDataLabel"), false);
			}
		}
		controller.launchView(buttons(screen, messages));
	}

	@Override
	protected void handleServerResponse(int code) {
		try {
			int state = controller.getState();
			if (state == 21) {
				handleNavigation(code);
			} else if (code == 0) {
				cancel();
			} else if (state == 9) {
				ContextDataManager.put(controller.getInputValue(1), ContextDataManager.Type.SERIAL_NUMBER);
				ContextDataManager.put(controller.getInputValue(3), ContextDataManager.Type.ACTIVATION_CODE);
				ContextDataManager.put(controller.getInputValue(8), ContextDataManager.Type.ERC);
				controller.launchView(passwordScreen(currentStep, 10));
			} else if (state == 10) {
				ActivationHelper.activateWithCredentials(input(1, ContextDataManager.Type.SERIAL_NUMBER),
						input(3, ContextDataManager.Type.ACTIVATION_CODE), null, input(4, ContextDataManager.Type.USER_ID),
						input(8, ContextDataManager.Type.ERC), (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE),
						controller.getInputValue(2), controller.getInputValue(14));
				advanceFlow();
			} else if (state == 12) {
				activateLicense(controller.getInputValue(7), null, controller.getInputValue(5), null);
			} else if (state == 13) {
				ActivationHelper.activateWithIdentifier(controller.getInputValue(2), controller.getInputValue(14),
						input(4, ContextDataManager.Type.USER_ID), (String) ContextDataManager.get(ContextDataManager.Type.FULL_ACTIVATION_DATA),
						(String) ContextDataManager.get(ContextDataManager.Type.ERC),
						(String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_PASSWORD), null);
				advanceFlow();
			}
		} catch (ActivationException e) {
			controller.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
		}
	}

	/** Online activation: the registration identifier (and activation password) go to the server. */
	@Override
	public void activateLicense(String registrationId, String authorizationCode, String activationPassword, String userId)
			throws ActivationException {
		validateInput(registrationId, authorizationCode, activationPassword);
		AppContext.getInstance().getCurrentInstance().setRegistrationIdentifier(registrationId);
		ContextDataManager.put(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD);
		if (userId != null) {
			ContextDataManager.put(userId, ContextDataManager.Type.USER_ID);
		}
		String key = "OnlineServerActivationWaitMessage";
		new OnlineWaitDialog(controller, buildPlaceholders(null, null)).show(OnlineWaitDialog.class.getName(),
				currentStep.getSession().getMessage(key).getText(), key);
	}

	@Override
	protected UrlMessage buildPlaceholders(String code, String challenge) {
		return ActivationHelper.buildTemplateParams(code, challenge, null, null, false);
	}

	/** Removes one other stored instance with the serial number of the current one. */
	@Override
	public void removeDuplicateInstance() {
		String serialNumber = StorageManager.getCurrentStorageItem().getSerialNumber();
		List<LicenseInstance> instances = StorageManager.getInstance().getStore().getInstances();
		for (LicenseInstance instance : instances) {
			if (instance != AppContext.getInstance().getCurrentInstance()
					&& serialNumber.equals(StorageManager.wrapInstance(instance).getSerialNumber())) {
				instances.remove(instance);
				StorageManager.getInstance().saveStorage();
				return;
			}
		}
	}

	/** The password screen (10 offline, 13 online): password and confirmation, and the user identifier when required. */
	static ScreenModel passwordScreen(ActivationContext step, int state) {
		MessageBundle messages = step.getMessages();
		ScreenModel screen = new ScreenModel(state, messages.getMessage("ActivationTitle").getText());
		add(screen, 2, messages.getMessage("PasswordLabel"), true);
		add(screen, 14, messages.getMessage("PasswordConfirmationLabel"), true);
		if (AbstractFlowManager.getActiveKeys().getPolicy().isUserIdentifierRequired()) {
			add(screen, 4, messages.getMessage("UserIdentifierLabel"), false);
		}
		return buttons(screen, messages);
	}

	private static void add(ScreenModel screen, int id, Label label, boolean password) {
		screen.add(new InputModel(id, label, password, 40));
	}

	private static ScreenModel buttons(ScreenModel screen, MessageBundle messages) {
		MessageBundle settings = AbstractFlowManager.getActiveKeys().getSettings();
		return screen.addButton(new ButtonModel(0, settings.getMessage("CancelButton"), false))
				.addButton(new ButtonModel(1, settings.getMessage("OkButton"), false));
	}

	/** The typed value, or the one given before (launched or typed on an earlier screen). */
	private String input(int id, ContextDataManager.Type type) {
		String value = controller.getInputValue(id);
		return CryptoUtils.isEmpty(value) ? (String) ContextDataManager.get(type) : value;
	}

	/** Drops the instance being activated and returns home. */
	private void cancel() throws ActivationException {
		LicenseInstance instance = AppContext.getInstance().getCurrentInstance();
		if (instance != null && instance.getDv() == null) {
			StorageManager.getInstance().getStore().removeInstance(instance);
			StorageManager.getInstance().saveStorage();
			AppContext.getInstance().setCurrentInstance(null);
		}
		clearSession();
		AppContext.getInstance().showHome();
	}
}
