package unnamed;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.DeepLinkHandler;
import com.cyvevex.dp4mobile.common.managers.SecureKeyStore;

/**
 * The app-to-app secure channel: after the instance is chosen (screen 25 when there are several),
 * the secure message is decoded and signed with the instance (its password on screen 26, input 2,
 * unless biometrics or the key cache keep it); the code goes to the caller's success URL, a cancel
 * to its cancel URL and an error, as its numeric code, to its error URL. The preselected index is
 * the calling application's place in the applications list.
 */
public final class InstanceSelectionState extends AuthenticationFlow {

	private final int preselectedIndex;

	private String secureMessage;

	private ActivationMessage message;

	public InstanceSelectionState(final ActivityListener listener, final int preselectedIndex) {
		super(listener);
		this.preselectedIndex = preselectedIndex;
	}

	public void setSecureMessage(final String secureMessage) {
		this.secureMessage = secureMessage;
	}

	@Override
	protected void runPending() throws ActivationException {
		try {
			ApplicationLaunchState.checkRegion();
		} catch (ActivationException ex) {
			fail(ex);
			return;
		}
		final MessageResult decoded = ActivationProcessor.fetchSettings(secureMessage);
		if (decoded.getCode() != 0) {
			fail(new ActivationException("TransactionMessageNotValid", settings().getMessage("TransactionMessageNotValid").getText()));
			return;
		}
		message = decoded.getResponse();
		if (passwordKept()) {
			sign();
			return;
		}
		final ScreenModel screen = new ScreenModel(26, settings().getMessage("SecureChannelTitle").getText());
		screen.add(new InputModel(2, settings().getMessage("PasswordLabel"), true, 40));
		controller.launchView(screen.addButton(new ButtonModel(0, settings().getMessage("CancelButton"), false))
				.addButton(new ButtonModel(1, settings().getMessage("OkButton"), false)));
	}

	/** The code over the message with the first activation step's application goes to the success URL. */
	private void sign() {
		try {
			final String password = password();
			final ActivationSession session = ((ActivationContext) AbstractFlowManager.getActiveKeys().getPolicy().getSteps().get(0)).getSession();
			final String code = android.support.v4.app.AppHelpers.generateSecureChannelCode(password, message, session.getIndex(), session, false).getOtp();
			if (!passwordKept()) {
				SecureKeyStore.storeKey(password);
			}
			clearSession();
			DeepLinkHandler.getInstance().sendOtpMessage(code);
		} catch (ActivationException ex) {
			fail(ex);
		} catch (ActivationAbortException cancelled) {
			showNext();
		}
	}

	private void fail(final ActivationException ex) {
		clearSession();
		DeepLinkHandler.getInstance().handleError(ex);
	}

	private static FlowConfiguration.AppSettings settings() {
		return AbstractFlowManager.getActiveKeys().getSettings();
	}

	/** Code 0 on the chooser: the caller is told of the cancel. */
	@Override
	protected void showNext() {
		clearSession();
		DeepLinkHandler.getInstance().openCancelUrl();
	}

	/** Screen 26: 1 signs, 0 cancels. */
	@Override
	protected void showNextAt(final int code) {
		if (code == 1) {
			sign();
		} else {
			showNext();
		}
	}

	@Override
	public void onCancel() {
		showNext();
	}
}
