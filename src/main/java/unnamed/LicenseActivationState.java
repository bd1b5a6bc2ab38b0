/*
 * Drives license activation from the first screen to the end of the flow, reacting to user
 * results, cancellations and server responses according to the controller's current state number.
 * A temporary LicenseInstance is created, made the current instance in AppContext and saved in the
 * StorageManager store before activation starts. It is removed again when the flow finishes or is
 * cancelled. Entered or scanned values pass between steps through ContextDataManager, and the
 * inherited fields currentStep, failed, biometricPending, activationRunning and pendingCredential
 * pick the branch. finishFlow is the common exit: it drops the temporary instance and opens the
 * start, login, home or search screen, or closes the application.
 */
package unnamed;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.BiometricsManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.List;

public final class LicenseActivationState extends ActivationFlow {

	/**
	 * Position of the chosen instance in the license file's instance descriptors, set by
	 * activateInstance. onCancel reads it in state 38 to reopen that same descriptor; it stays 0
	 * until activateInstance runs.
	 */
	private int instanceIndex = 0;

	/**
	 * Creates a new activation state.
	 * 
	 * @param controller
	 *            the UI handler.
	 */
	public LicenseActivationState(ActivityListener controller) {
		super(controller);
		// Cleared here because onCancel in state 37 does its cleanup only while failed is false.
		failed = false;
	}
	
	/**
	 * Activates the specified instance.
	 * 
	 * @param position
	 *            the index of the selected instance (in the license file).
	 * @param message
	 *            the activation message of the instance
	 */
	public final void activateInstance(int position, ActivationMessage message) {
		
		// Stored before the try block, so the index is kept even if creating the instance below
		// throws.
		instanceIndex = position;
		
		try {
			LicenseInstance instance = new LicenseInstance();
			// Each activation works on a temporary instance; the fingerprint version depends on
			// whether an activated instance already exists.
			instance.setTemporary(true);
			if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {
				instance.setFingerprintVersion(android.support.v4.app.AppHelpers.nextKeyType());
			} else {
				instance.setFingerprintVersion(android.support.v4.app.AppHelpers.firstKeyType());
			}
			// The instance becomes current before it is stored and saved, so later removal through
			// getCurrentInstance in finishFlow or onCancel finds the same object in the persisted
			// store.
			AppContext.getInstance().setCurrentInstance(instance);
			StorageManager.getInstance().getStore().addInstance(instance);
			StorageManager.getInstance().saveStorage();
			// applyInstance either opens the replace screen or starts the instance wait, and it
			// throws if policy forbids the instance.
			applyInstance(message);
			
		} catch (ActivationException e) {
			// Failures are shown on the error screen instead of being propagated; the temporary
			// instance saved above stays in storage.
			controller.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
		}

	}


	/**
	 * Handles the action taken by the user on the current screen.
	 * 
	 * @param action
	 *            the action taken by the user
	 */
	@Override
	public final void onResult(int action) {

		try {

			// While a biometric prompt is pending, the result goes to the ActivationFlow handling
			// and none of the branches below run.
			if (biometricPending) {
				super.onResult(action);
			} else {

				int state = controller.getState();
				// Results in any state other than 38, 34 or 33 are ignored.
				if (state == 38 || state == 34 || state == 33) {

					if (action == 17) {
						// Action 17 resumes with the message applyInstance saved under
						// LICENSE_ACTIVATION_MESSAGE before it opened the replace screen.
						startInstanceWait((ActivationMessage) ContextDataManager
								.get(ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE));

					} else {
						// Any other action drops the pending activation. With an activated
						// instance the temporary one is removed here and home is shown; without
						// one, finishFlow removes it and picks the next screen.
						if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {

							// drop the temporary instance
							StorageManager.getInstance().getStore()
									.removeInstance(AppContext.getInstance().getCurrentInstance());
							StorageManager.getInstance().saveStorage();

							AppContext.getInstance().setCurrentInstance(null);
							// reset activation session (clear activation data)
							clearSession();
							AppContext.getInstance().showHome();

						} else {

							finishFlow();
						}
					}
				}
			}
		} catch (ActivationException e) {
			controller.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
		}

	}


	/**
	 * Reaction to the cancellation of the activation process, by the user or not.
	 * Warning: the cancellation procedure may depend on the current step of the flow.
	 */
	@Override
	public final void onCancel() {

		try {

			StorageManager storage = StorageManager.getInstance();
			AppContext context = AppContext.getInstance();
			LicenseInstance instance = context.getCurrentInstance();
			LicenseList instances = storage.getStore();

			if (activationRunning) {

				// A cancel during a running activation only hands the listener back and shows the
				// next page. The flag is cleared so the next cancel falls through to the branches
				// below.
				AppContext.getInstance().setListener(controller);
				AppContext.getInstance().showNextPage();
				activationRunning = false;

			} else {

				if (biometricPending) {

					// Cancelling the biometric prompt stores biometrics as asked but not used, so
					// the choice persists, and the flow then continues without biometrics.
					biometricPending = false;
					instance.setBiometricUsed(false);
					instance.setBiometricAsked(true);
					storage.saveStorage();

					advanceFlow();

				} else {

					switch (controller.getState()) {

					case 33:

						// States 33 and 34 keep the temporary instance and just reopen the
						// matching scan screen.
						controller.launchView(android.support.v4.app.AppHelpers.scanCredentialsScreen(currentStep.getMessages()));
						break;
					
					case 34:

						controller.launchView(android.support.v4.app.AppHelpers.scanLicenseScreen(currentStep.getMessages()));
						break;

					case 36: {

						// State 36 drops the current temporary instance and saves the store before
						// deciding where to go.
						instances.removeInstance(instance);
						storage.saveStorage();
						context.setCurrentInstance(null);

						// If an activated instance remains, the session ends on the home screen
						// and no new instance is created.
						if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {
							clearSession();
							context.showHome();
							break;
						}

						// start over with a new temporary instance
						LicenseInstance newInstance = new LicenseInstance();
						// The flow reaches here only when hasActivatedInstance() returned false at
						// the check above.
						if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {
							newInstance.setFingerprintVersion(android.support.v4.app.AppHelpers.nextKeyType());
						} else {
							newInstance.setFingerprintVersion(android.support.v4.app.AppHelpers.firstKeyType());
						}
						newInstance.setTemporary(true);
						instances.addInstance(newInstance);
						storage.saveStorage();
						context.setCurrentInstance(newInstance);
						// ContextDataManager.clear wipes stored values without re-registering the
						// listener, unlike clearSession.
						ContextDataManager.clear();

						// With the step disabled the start screen opens; otherwise the license
						// scan screen opens again.
						if (android.support.v4.app.AppHelpers.isStepDisabled()) {
							controller.launchView(android.support.v4.app.AppHelpers.startScreen());
							break;
						}
						controller.launchView(android.support.v4.app.AppHelpers.scanLicenseScreen(currentStep.getMessages()));
						break;
					}

					case 37: {

						// get(0) needs at least one stored instance. When the first stored
						// instance is locked, every instance is wiped, the store is saved and the
						// application exits.
						if (StorageManager.wrapInstance(instances.getInstances().get(0)).isLocked()) {
							instances.getInstances().clear();
							storage.saveStorage();
							controller.exitApplication();
							break;
						}

						// When failed is true, state 37 does nothing on cancel beyond the break.
						if (!failed) {

							ActivationSession session = currentStep.getSession();
							// isPostAct on the current instance is read as whether the instance
							// was confirmed.
							boolean instanceConfirmed = AppContext.getInstance().getCurrentInstance().isPostAct();
							boolean removeUnconfirmed = session.getServerSettings().isRemoveUnconfirmed();
							// The cast requires the current state in AppContext to be a
							// LicenseActivationState.
							LicenseActivationState state = (LicenseActivationState) context.getCurrentState();

							// If server settings say to remove unconfirmed instances and this one
							// is unconfirmed, it is deleted and unset. Otherwise it is kept and
							// any other instance with its serial number is removed.
							if (removeUnconfirmed && !instanceConfirmed) {
								instances.removeInstance(context.getCurrentInstance());
								storage.saveStorage();
								context.setCurrentInstance(null);
							} else {
								state.removeDuplicateInstance();
							}

							// The flow starts over with a fresh temporary instance only when no
							// credential is pending and AppHelpers.hasActivatedInstance() is false. Otherwise the session
							// ends on the home screen.
							if (!android.support.v4.app.AppHelpers.hasActivatedInstance() && state.pendingCredential == null) {

								LicenseInstance newInstance = new LicenseInstance();
								newInstance.setTemporary(true);
								if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {
									newInstance.setFingerprintVersion(android.support.v4.app.AppHelpers.nextKeyType());
								} else {
									newInstance.setFingerprintVersion(android.support.v4.app.AppHelpers.firstKeyType());
								}
								instances.addInstance(newInstance);
								storage.saveStorage();
								context.setCurrentInstance(newInstance);
								ContextDataManager.clear();

								if (android.support.v4.app.AppHelpers.isStepDisabled()) {
									controller.launchView(android.support.v4.app.AppHelpers.startScreen());
									break;
								}
								controller.launchView(android.support.v4.app.AppHelpers.scanLicenseScreen(currentStep.getMessages()));
								break;
							}

							clearSession();
							context.showHome();
						}

						break;
					}

					case 38: {

						// State 38 discards the temporary instance and the session, then returns
						// to the instance chosen in the license file.
						instances.removeInstance(instance);
						storage.saveStorage();
						context.setCurrentInstance(null);
						clearSession();

						// go back to the selected instance of the license file
						InstanceDescriptor descriptor = (InstanceDescriptor) AbstractFlowManager.getActiveKeys()
								.getLicenseFile().getInstanceDescriptors().get(instanceIndex);
						// A new InstanceActivationState for the same index replaces this state in
						// AppContext before its screen opens.
						context.setState(new InstanceActivationState(controller, instanceIndex));
						controller.launchView(android.support.v4.app.AppHelpers.licenseInstanceScreen(descriptor));
						break;
					}

					default:

						// Other states use the base cancel, which clears the session and shows the
						// root unless AppHelpers reports an operation running.
						super.onCancel();
						break;

					}
				}
			}

		} catch (ActivationException e) {
			controller.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
		}

	}


	/**
	 * Handles the result from the server.
	 * 
	 * @param code
	 *            the server result: 0 on success.
	 */
	@Override
	protected final void handleServerResponse(int code) {

		try {

			// Each case handles one controller state. In most of them code 0 ends the flow through
			// finishFlow, and a non-zero code starts the next attempt.
			switch (controller.getState()) {

			case 21:

				// State 21 passes the code unchanged to handleNavigation.
				handleNavigation(code);
				break;

			case 32:

				if (code == 0) { // OK, move on!
					finishFlow();
				} else {
					MessageBundle messages = currentStep.getMessages();

					// Inputs 7, 6 and 5 hold the registration ID, authorization code and password.
					// Each empty one falls back to the value stored in ContextDataManager, for
					// example by activateLicense with AUTOLAUNCH origin. Example: typed
					// registration ID empty while the stored one is "R1" gives regID "R1".
					String regID = controller.getInputValue(7);
					String authCode = controller.getInputValue(6);
					String password = controller.getInputValue(5);

					if (CryptoUtils.isEmpty(regID)) {
						regID = (String) ContextDataManager.get(ContextDataManager.Type.REGISTRATION_ID);
					}

					if (CryptoUtils.isEmpty(authCode)) {
						authCode = (String) ContextDataManager.get(ContextDataManager.Type.AUTHORIZATION_CODE);
					}

					if (CryptoUtils.isEmpty(password)) {
						password = (String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_PASSWORD);
					}

					// validateInput runs before the wait screen is built, so the screen opens only
					// if validation returns normally.
					validateInput(regID, authCode, password);

					LicenseActivationWait waitScreen = new LicenseActivationWait(controller,
							regID, authCode, password);
					String message = messages.getMessage("GetLicenseActivationWaitMessage")
							.getText();
					waitScreen.show(LicenseActivationWait.class.getName(), message,
							"GetLicenseActivationWaitMessage");

				}

				break;

			case 33:

				if (code == 0) { // OK, move on!
					
					finishFlow();
					
				} else {
					// The messages come from the current state in AppContext, cast to
					// ActivationFlow, rather than from this object's currentStep.
					MessageBundle messages = ((ActivationFlow) AppContext.getInstance().getCurrentState()).currentStep.getMessages();

					CredentialImage credentialImage;
					try {
						// Input 12 holds the scanned credential image. A RuleException is turned
						// into an ActivationException with the CredentialMessageImageNotValid
						// message, which the outer catch shows on the error screen.
						credentialImage = android.support.v4.app.AppHelpers.parseCredentialImage(controller.getInputValue(12));
					} catch (RuleException e) {
						throw new ActivationException("CredentialMessageImageNotValid",
							messages.getErrorMessage("CredentialMessageImageNotValid")
									.getText());
					}

					boolean profileKeepsRegistrationId = messages.getFields().isIdentifierRequired();
					boolean profileKeepsAuthCode = messages.getFields().isAuthorizationCodeRequired();
					boolean profileKeepsPassword = messages.isPasswordRequired();

					String regId = null;
					String authCode = null;
					String password = null;
					String userId = null;
					
					// Only fields the profile requires are taken from the image; the rest stay
					// null.
					if (profileKeepsRegistrationId) {
						regId = credentialImage.getRegistrationId();
					}

					if (profileKeepsAuthCode) {
						authCode = credentialImage.getAuthorizationCode();
					}

					if (profileKeepsPassword) {
						password = credentialImage.getActivationPassword();
					}
					
					// The user ID is read from the image only when the policy allows user IDs.
					boolean isUserIdUsed = AbstractFlowManager.getActiveKeys().getPolicy().allowsUserId();
					
					if (isUserIdUsed) {
						userId = credentialImage.getUserId();
					}
					

					boolean regIdEmpty = CryptoUtils.isEmpty(regId);
					boolean authCodeEmpty = CryptoUtils.isEmpty(authCode);
					boolean pwdEmpty = CryptoUtils.isEmpty(password);

					// A field counts as missing only when it is required and empty. Example:
					// password required but absent from the image gives isPwdMissing true, and the
					// credentials screen asks just for the password.
					boolean isRegIdMissing = regIdEmpty && profileKeepsRegistrationId;
					boolean isAuthCodeMissing = authCodeEmpty && profileKeepsAuthCode;
					boolean isPwdMissing = pwdEmpty && profileKeepsPassword;
					
					// All three values are stored with SCANNER origin, null ones included, so
					// state 32 can fall back on them later.
					ContextDataManager.put(regId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER);
					ContextDataManager.put(authCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.SCANNER);
					ContextDataManager.put(password, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
					
					// The user ID is stored only when non-empty, so an empty scan never replaces a
					// user ID stored earlier.
					if (!CryptoUtils.isEmpty(userId)) {
						ContextDataManager.put(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
					}

					if (isRegIdMissing || isAuthCodeMissing || isPwdMissing) {

						controller.launchView(android.support.v4.app.AppHelpers.credentialsScreen(messages, isRegIdMissing, isAuthCodeMissing, isPwdMissing));

					} else {

						// launch activation (display wait page)
						validateInput(regId, authCode, password);

						LicenseActivationWait waitScreen = new LicenseActivationWait(controller,
								regId, authCode, password);
						String message = messages.getMessage("GetLicenseActivationWaitMessage")
									.getText();
						waitScreen.show(LicenseActivationWait.class.getName(), message,
									"GetLicenseActivationWaitMessage");
					}
				}


				break;

			case 34:

				if (code == 0) { // OK, move on!
					
					finishFlow();
					
				} else {

					// State 34 fetches settings from the value in input 12. A non-zero result code
					// becomes an ActivationException carrying the status message built with byte
					// 0, shown by the outer catch.
					MessageResult response = ActivationProcessor.fetchSettings(controller.getInputValue(12));
					if (response.getCode() != 0) {

						MessageBundle messages = currentStep.getMessages();
						throw new ActivationException(android.support.v4.app.AppHelpers.statusMessage(messages,
								response.getCode(), (byte) 0));

					} else {

						ActivationMessage message = response.getResponse();
						// On success the returned message goes through the replacement and
						// multi-instance checks.
						applyInstance(message);

					}

				}

				break;
			
			case 35:

				if (code == 0) {
					finishFlow();
				} else {

					// A failed response in state 35 reopens the instance scan screen for the
					// current instance context.
					controller.launchView(android.support.v4.app.AppHelpers.scanInstanceScreen(currentStep.getInstanceContext()));

				}

				break;

			case 36:

				if (code == 0) { // OK, move on!
					finishFlow();
				} else {

					// Same fetch as state 34, but the status message is built from the instance
					// context with byte 1.
					MessageResult response = ActivationProcessor.fetchSettings(controller.getInputValue(12));

					if (response.getCode() != 0) {

						InstanceContext instance = currentStep.getInstanceContext();
						throw new ActivationException(android.support.v4.app.AppHelpers.statusMessage(instance,
								response.getCode(), (byte) 1));

					} else {

						ActivationMessage message = response.getResponse();
						// A null user ID is passed here, so applyInstanceWithUser prompts for one
						// whenever AppHelpers.asksUserIdentifier() is true.
						applyInstanceWithUser(message, null);

					}

				}

				break;
			
			case 37:

				if (code == 0) {
					finishFlow();
				} else {

					// Inputs 2, 11 and 4 hold the registration ID, the challenge and the user ID.
					String regID = controller.getInputValue(2);
					String challenge = controller.getInputValue(11);
					String userId = controller.getInputValue(4);
					String demandId = null;

					// When a demand ID is required, it comes from input 14 or equals the
					// registration ID, depending on AppHelpers.hasOtherActivatedInstance().
					if (AbstractFlowManager.getActiveKeys().getPolicy().isDemandIdRequired()) {
						if (!android.support.v4.app.AppHelpers.hasOtherActivatedInstance()) {
							demandId = controller.getInputValue(14);
						} else {
							demandId = regID;
						}
					}


					// These fallbacks apply only to null inputs; an empty string is kept and then
					// checked below.
					if (challenge == null) {
						challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE);
					}

					if (userId == null) {
						userId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID);
					}

					MessageBundle errorMessages = currentStep.getMessages();
					ActivationSession session = currentStep.getSession();

					// first, check for blank
					if (android.support.v4.app.AppHelpers.isUserIdentifierRequired()) {

						// An empty user ID, when one is required, stops the step with
						// UserIdentifierEmpty before any credential logic.
						if (CryptoUtils.isEmpty(userId)) {
							throw new ActivationException("UserIdentifierEmpty",
									errorMessages.getErrorMessage("UserIdentifierEmpty").getText());
						}
					}

					// second, check whether the credentials must be asked again
					boolean cameraFailureReplacement = ActivationHelper
							.hasLicense(StorageManager.getCurrentStorageItem())
							&& regID == null && !android.support.v4.app.AppHelpers.isBiometricUsed();
					boolean askCredentials = cameraFailureReplacement
							&& AbstractFlowManager.getActiveKeys().getPolicy().allowsChallenge();

					if (askCredentials) {
						if (!CryptoUtils.isEmpty(challenge)) {
							// Non-empty challenge and user ID are saved so the password screen can
							// reuse them.
							ContextDataManager.put(challenge, ContextDataManager.Type.CHALLENGE);
						}
						if (!CryptoUtils.isEmpty(userId)) {
							ContextDataManager.put(userId, ContextDataManager.Type.USER_ID);
						}

						controller.launchView(android.support.v4.app.AppHelpers.passwordScreen(errorMessages, session, true, false, false));

					} else {

						try {

							// Reads the message applyInstanceWithUser stored under
							// INSTANCE_ACTIVATION_MESSAGE.
							ActivationMessage message = (ActivationMessage) ContextDataManager
									.get(ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);
							ActivationHelper.authenticateWithBiometrics(currentStep,
									message, regID, demandId, userId);
							advanceFlow();

						} catch (ActivationAbortException e) {
							// An aborted authentication is handled like a user cancel in the
							// current state.
							onCancel();
						}
					}
				}

				break;

			case 38:

				// The answer to the replacement question is taken by onResult.
				onResult(code);
				break;

			case 41:

				// State 41 ends the flow whatever the code is.
				finishFlow();
				break;

			default:

				// Codes received in any other state are ignored.
				break;
			}

		} catch (ActivationException e) {

			if (e.getErrorCode() == "CameraPermissionRequired") {
				controller.launchView(android.support.v4.app.AppHelpers.errorScreen(e, true));
			} else {
				controller.launchView(android.support.v4.app.AppHelpers.errorScreen(e));
			}
		}

	}


	/**
	 * Applies the activation message of a license instance. A replacement instance is
	 * only accepted if the policy allows it; a new instance is refused if several
	 * instances are not permitted.
	 * 
	 * @param message
	 *            the activation message
	 * @throws ActivationException
	 *             if the instance cannot be installed
	 */
	public final void applyInstance(ActivationMessage message) throws ActivationException {

		// The bundle supplies the error texts for both refusals below.
		MessageBundle messages = currentStep.getMessages();

		// check for replacement
		if (InstanceTypeChecker.isReplacement(message.serialNumber)) {

			// A replacement message is refused unless the policy allows replacing instances.
			if (!AbstractFlowManager.getActiveKeys().getPolicy().allowsReplace()) {
				throw new ActivationException("ReplaceInstanceNotPermitted",
						messages.getErrorMessage("ReplaceInstanceNotPermitted").getText());
			}

			// save message for later use
			ContextDataManager.put(message, ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE);

			// The user confirms the replacement on this screen; onResult then continues with the
			// saved message.
			controller.launchView(android.support.v4.app.AppHelpers.replaceScreen(messages));

		} else {

			// A non-replacement message is refused when several instances are not allowed and
			// instanceCount() is greater than 1.
			if (!android.support.v4.app.AppHelpers.allowsSeveralInstances() && android.support.v4.app.AppHelpers.instanceCount() > 1) {
				throw new ActivationException("MultiInstanceNotPermitted",
						messages.getErrorMessage("MultiInstanceNotPermitted").getText());
			}

			startInstanceWait(message);
		}

	}


	/**
	 * Applies an instance activation message. The user is asked for the missing
	 * user identifier or credentials if needed; otherwise the activation goes on.
	 * 
	 * @param message
	 *            the activation message sent by the server
	 * @param userId
	 *            the optional user identifier
	 * @throws ActivationException
	 */
	public final void applyInstanceWithUser(ActivationMessage message, String userId)
			throws ActivationException {

		// The user is prompted for an ID when AppHelpers asks for one and none was passed in. The
		// call from state 36 passes null, so there the prompt depends only on
		// asksUserIdentifier().
		boolean promptForUserId = android.support.v4.app.AppHelpers.asksUserIdentifier() && CryptoUtils.isEmpty(userId);

		boolean askCredentials = false;
		// Credentials are needed when a license is stored and biometrics are not in use.
		if (ActivationHelper.hasLicense(StorageManager.getCurrentStorageItem())
				&& !android.support.v4.app.AppHelpers.isBiometricUsed()) {
			askCredentials = true;
		}

		// refreshUserId is true when no user ID is stored in context and the policy allows user
		// IDs.
		String userIdentifier = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID);
		boolean refreshUserId = CryptoUtils.isEmpty(userIdentifier)
				&& AbstractFlowManager.getActiveKeys().getPolicy().allowsUserId();

		boolean allowReplacement = AbstractFlowManager.getActiveKeys().getPolicy().allowsChallenge();

		// The message is stored before any screen opens, so state 37 in handleServerResponse can
		// read it back.
		ContextDataManager.put(message, ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);
		MessageBundle errorMessages = currentStep.getMessages();
		ActivationSession session = currentStep.getSession();

		// When a user ID is needed, credentials are needed and a challenge is allowed, the else
		// branch opens the password screen with askCredentials false. Otherwise any single need
		// opens it with the actual flags. Example: promptForUserId true, askCredentials true,
		// allowReplacement false goes to the first password screen with askCredentials true.
		if (!((promptForUserId || refreshUserId) && askCredentials && allowReplacement)) {

			if((promptForUserId || refreshUserId) || askCredentials) {

				controller.launchView(android.support.v4.app.AppHelpers.passwordScreen(errorMessages, session, askCredentials,
						promptForUserId, refreshUserId));

			} else {

				// no user interaction, move on to additional checks
				try {
					// With nothing to ask, authentication runs with null registration and demand
					// IDs and the user ID from context, then the flow advances.
					ActivationHelper.authenticateWithBiometrics(currentStep,
							message, null, null, userIdentifier);
					advanceFlow();
				} catch (ActivationAbortException e) {
					onCancel();
				}
			}

		} else {
			controller.launchView(android.support.v4.app.AppHelpers.passwordScreen(errorMessages, session, false, promptForUserId,
					refreshUserId));
		}

	}

	/**
	 * Starts the activation wait screen.
	 * 
	 * @param message
	 *            the received activation message
	 */
	private void startInstanceWait(ActivationMessage message) throws ActivationException {

		// The OTP is generated once, before the branch, and both screens use it.
		String otpParam = ActivationHelper.generateOtp(
				currentStep.getMessages(), message);

		InstanceContext instanceContext = currentStep.getInstanceContext();
		
		// DS app instances continue on a wait screen built from the serial number, OTP, the
		// current instance's registration identifier and the DSAPP values in context. Those values
		// are null if nothing stored them.
		if (instanceContext.isDsAppInstance()) {
			
			String registrationIdentifier = AppContext.getInstance().getCurrentInstance().getRegistrationIdentifier();
			String clientIV = (String) ContextDataManager.get(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
			String encryptedServerNonce = (String) ContextDataManager.get(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
			
			InstanceActivationWait wait = new InstanceActivationWait(controller,
					message.serialNumber, otpParam, registrationIdentifier, encryptedServerNonce, clientIV);

			String messageKey = "GetInstanceActivationWaitMessage";
			String msg = instanceContext.getMessage(messageKey).getText();
			wait.show(InstanceActivationWait.class.getName(), msg, messageKey);

		} else {

			// Other instances show the device code screen with the OTP.
			controller.launchView(android.support.v4.app.AppHelpers.deviceCodeScreen(instanceContext, otpParam));
			
		}

	}

	
	/**
	 * Asks the user to proceed with the activation. The license details are specified.
	 * 
	 * @param registrationId
	 *            the registration ID (optional)
	 * @param authorizationCode
	 *            the authorization code (optional)
	 * @param activationPassword
	 *            the activation password (optional)
	 * @param userIdentificationnumber
	 *            the UserId (optional)
	 * @throws ActivationException
	 *             if a mis-configuration is detected
	 */
	@Override
	public final void activateLicense(String registrationId, String authorizationCode,
			String activationPassword, String userIdentificationnumber) throws ActivationException {

		// initSession runs before currentStep is read below.
		initSession();

		MessageBundle messages = currentStep.getMessages();

		boolean askReg = messages.getFields().isIdentifierRequired();
		boolean askCode = messages.getFields().isAuthorizationCodeRequired();
		boolean askPwd = messages.isPasswordRequired();

		boolean regIdEmpty = CryptoUtils.isEmpty(registrationId);
		boolean authCodeEmpty = CryptoUtils.isEmpty(authorizationCode);
		boolean pwdEmpty = CryptoUtils.isEmpty(activationPassword);

		// A field is missing only when the profile requires it and the argument is empty; optional
		// fields may stay null.
		boolean isRegIdMissing = regIdEmpty && askReg;
		boolean isAuthCodeMissing = authCodeEmpty && askCode;
		boolean isPwdMissing = pwdEmpty && askPwd;

		
		// Every argument is stored with AUTOLAUNCH origin, nulls included; state 32 falls back on
		// these values when inputs are empty.
		ContextDataManager.put(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.put(authorizationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.put(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.AUTOLAUNCH);
			
		ContextDataManager.put(userIdentificationnumber,
				ContextDataManager.Type.USER_ID, ContextDataManager.Origin.AUTOLAUNCH);
		
		// Any missing required field opens the credentials screen flagged for just those fields;
		// otherwise activation starts at once on the wait screen.
		if (isRegIdMissing || isAuthCodeMissing || isPwdMissing) {

			controller.launchView(android.support.v4.app.AppHelpers.credentialsScreen(messages, isRegIdMissing, isAuthCodeMissing, isPwdMissing));

		} else {

			// launch activation (display wait page)
			validateInput(registrationId, authorizationCode, activationPassword);

			LicenseActivationWait waitScreen = new LicenseActivationWait(controller, registrationId,
					authorizationCode, activationPassword);
			String message = messages.getMessage("GetLicenseActivationWaitMessage").getText();
			waitScreen.show(LicenseActivationWait.class.getName(), message,
					"GetLicenseActivationWaitMessage");

		}
	}


	/**
	 * Shows the error screen.
	 */
	public final void showActivationError() {

		// initSession runs before currentStep is read for the scan screen's messages.
		initSession();
		controller.launchView(android.support.v4.app.AppHelpers.scanLicenseScreen(currentStep.getMessages()));

	}


	/**
	 * Starts the state machine. Depending on the configuration, it shows the error screen,
	 * the out-of-band screen, the 'enter credentials' screen or a wait screen while the
	 * activation runs in the background.
	 */
	@Override
	protected final void startFlow() {

		// prepare activation
		updateVisibility();

		// The step's message bundle decides the first screen.
		MessageBundle messages = currentStep.getMessages();

		// Without available messages, the license scan screen opens.
		if (messages.isAvailable()) {
			
			// Fields mode 1 opens the credential scan screen.
			if (messages.getFields().getMode() == 1) {
				
				controller.launchView(android.support.v4.app.AppHelpers.scanCredentialsScreen(messages));
				
			} else {
				
				// When credentials are typed first, the credentials screen flags every field the
				// profile requires. Otherwise the wait screen starts with null credentials.
				if (android.support.v4.app.AppHelpers.typesCredentialsFirst(false)) {

					boolean askReg = messages.getFields().isIdentifierRequired();
					boolean askCode = messages.getFields().isAuthorizationCodeRequired();
					boolean askPwd = messages.isPasswordRequired();

					controller.launchView(android.support.v4.app.AppHelpers.credentialsScreen(messages, askReg, askCode, askPwd));

				} else {

					LicenseActivationWait waitScreen = new LicenseActivationWait(controller, null, null,
							null);
					String message = messages.getMessage("GetLicenseActivationWaitMessage")
							.getText();
					waitScreen.show(LicenseActivationWait.class.getName(), message,
							"GetLicenseActivationWaitMessage");

				}
			}

		} else {

			controller.launchView(android.support.v4.app.AppHelpers.scanLicenseScreen(messages));

		}

	}


	/**
	 * Retrieves the codes for the active license.
	 */
	@Override
	protected final String[] fetchCodes() throws ActivationException {
		// The session index selects which entry of the current storage item the rule is checked
		// against.
		ActivationSession session = currentStep.getSession();

		InstanceWrapper item = StorageManager.getCurrentStorageItem();
		int dppIndex = session.getIndex();

		String[] result = null;

		// When the rule applies to the session's entry, the codes are computed from a registration
		// ID. That ID comes from BiometricsManager when AppHelpers.isBiometricUsed() is true and from input 2 otherwise. In
		// all other cases the base class computes them.
		if (RuleChecker.isApplicable(item.getEntry(dppIndex))) {

			ActivationResult pair = null;

			String regId;
			if (android.support.v4.app.AppHelpers.isBiometricUsed()) {
				// With biometrics the registration ID is the value BiometricsManager stored for
				// this item's serial number.
				regId = BiometricsManager.getInstance().getStoredValue(item.getSerialNumber());
			} else {
				regId = controller.getInputValue(2);
			}

			pair = android.support.v4.app.AppHelpers.generateSecureChannelCode(regId,
					(ActivationMessage) ContextDataManager.get(ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE), dppIndex,
					session, false);

			// The result holds two entries, OTP first and MAC second.
			result = new String[] { pair.getOtp(), pair.getMac() };

		} else {
			result = super.fetchCodes();
		}

		return result;

	}

	
	/**
	 * Builds the place holders for every substitution possible in the template.
	 */
	@Override
	protected final UrlMessage buildPlaceholders(String passcode, String responseCode) {

		ActivationSession session = currentStep.getSession();
		ActivationConfig config = session.getServerSettings();

		// Tokens are replaced in the request parameters of the server settings, and that same
		// object is returned.
		UrlMessage placeholders = config.getRequest().getParameters();

		String regId = AppContext.getInstance().getCurrentInstance().getRegistrationIdentifier();
		
		// The registration identifier and serial number are always substituted.
		android.support.v4.app.AppHelpers.replaceToken(placeholders, "%_RegistrationIdentifier_%", regId);
		android.support.v4.app.AppHelpers.replaceToken(placeholders, "%_SerialNumber_%", StorageManager.getCurrentStorageItem()
				.getSerialNumber());

		String userId = AppContext.getInstance().getCurrentInstance().getUserIdentifier();
		
		// The user ID token is left as it is when the current instance has no user identifier.
		if (!CryptoUtils.isEmpty(userId)) {
			android.support.v4.app.AppHelpers.replaceToken(placeholders, "%_UserIdentifier_%", userId);
		}

		// OTP and index are substituted only when the template contains their tokens.
		if (android.support.v4.app.AppHelpers.containsToken(placeholders, "%_OTP_%")) {
			android.support.v4.app.AppHelpers.replaceToken(placeholders, "%_OTP_%", passcode);
		}

		if (android.support.v4.app.AppHelpers.containsToken(placeholders, "%_CryptoAppIndex_%")) {
			android.support.v4.app.AppHelpers.replaceToken(placeholders, "%_CryptoAppIndex_%", Integer.toString(session.getIndex()));
		}

		// An empty response code still replaces the challenge token, with an empty string, so the
		// token never reaches the request.
		if (CryptoUtils.isEmpty(responseCode)) {
			android.support.v4.app.AppHelpers.replaceToken(placeholders, "%_Challenge_%", "");
		} else {
			android.support.v4.app.AppHelpers.replaceToken(placeholders, "%_Challenge_%", responseCode);
		}


		// The sequence number is written in decimal.
		String seqNum = Integer.toString(StorageManager.getCurrentStorageItem().getSequenceNumber());
		android.support.v4.app.AppHelpers.replaceToken(placeholders, "%_SequenceNumber_%", seqNum);

		return placeholders;

	}


	/**
	 * Deletes another stored instance that has the same serial number as the current
	 * storage item, if one exists.
	 */
	@Override
	public final void removeDuplicateInstance() {

		// The current storage item's serial number is the one to match.
		String serialNumber = StorageManager.getCurrentStorageItem().getSerialNumber();

		List<LicenseInstance> instances = StorageManager.getInstance().getStore().getInstances();
		// indexOf gives -1 when the current instance is not stored, and then every entry is
		// compared.
		int currentIndex = instances.indexOf(AppContext.getInstance().getCurrentInstance());

		LicenseInstance duplicate = null;

		// The loop ends as soon as a duplicate is found, so at most one instance is removed per
		// call. Because it exits right after removing, it does not keep walking the shortened
		// list. Example: [A sn "1", B sn "1" current] gives currentIndex 1, i=0 matches, A is
		// removed and saved, and the loop stops.
		for (int i = 0; i < instances.size() && duplicate == null; i++) {

			if (i != currentIndex) {

				// another instance with the same serial number is a duplicate
				if (StorageManager.wrapInstance(instances.get(i)).getSerialNumber()
						.compareTo(serialNumber) == 0) {
					duplicate = instances.get(i);
				}

			}

			if (duplicate != null) {
				StorageManager.getInstance().getStore().removeInstance(duplicate);
				StorageManager.getInstance().saveStorage();
			}

		}

	}


	/**
	 * Drops the temporary instance and moves on depending on the remaining instances.
	 */
	private void finishFlow() throws ActivationException {

		// The temporary instance is removed and the store saved before any of the routing checks
		// below.
		StorageManager.getInstance().getStore()
				.removeInstance(AppContext.getInstance().getCurrentInstance());
		StorageManager.getInstance().saveStorage();

		AppContext.getInstance().setCurrentInstance(null);

		// The enrol form appears when AppHelpers.isStepDisabled() is true and either AppHelpers.instanceCount() is 0 or a credential is
		// pending. Clearing pendingCredential keeps a later finish from taking the login branch.
		boolean displayEnrolForm = android.support.v4.app.AppHelpers.isStepDisabled()
				&& (android.support.v4.app.AppHelpers.instanceCount() == 0 || pendingCredential != null);

		if (displayEnrolForm) {

			// pendingCredential is cleared so the next finish does not take the login branch.
			pendingCredential = null;

			// start over with a new temporary instance
			LicenseInstance instance = new LicenseInstance();
			// The new temporary instance follows the same setup as in activateInstance.
			instance.setTemporary(true);
			if (android.support.v4.app.AppHelpers.hasActivatedInstance()) {
				instance.setFingerprintVersion(android.support.v4.app.AppHelpers.nextKeyType());
			} else {
				instance.setFingerprintVersion(android.support.v4.app.AppHelpers.firstKeyType());
			}
			AppContext.getInstance().setCurrentInstance(instance);
			StorageManager.getInstance().getStore().addInstance(instance);
			StorageManager.getInstance().saveStorage();

			// Context data is cleared before the start screen opens.
			ContextDataManager.clear();
			controller.launchView(android.support.v4.app.AppHelpers.startScreen());

		} else if (pendingCredential != null) {

			// A pending credential ends the session on the login screen.
			clearSession();
			AppContext.getInstance().showLogin();
			
		} else if (android.support.v4.app.AppHelpers.hasActivatedInstance() && android.support.v4.app.AppHelpers.instanceCount() > 0) {

			// Remaining instances lead to home or search depending on AppHelpers.hasActivatedInstance(). With none left, the
			// controller closes.
			clearSession();
			AppContext.getInstance().showHome();

		} else if ((!android.support.v4.app.AppHelpers.hasActivatedInstance() && android.support.v4.app.AppHelpers.instanceCount() > 0)) {

			clearSession();
			AppContext.getInstance().showSearch();

		} else {

			// With no instances left, the application exits.
			controller.exitApplication();
			
		}

	}

}
