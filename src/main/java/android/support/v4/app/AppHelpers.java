package android.support.v4.app;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.digipass.sdk.obfuscated.DigipassProtocol;
import com.cyvevex.digipass.sdk.obfuscated.OtpEngine;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.BiometricsManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import unnamed.CryptoException;
import unnamed.CryptoUtils;
import unnamed.ProfileRecord;
import unnamed.ProfileResult;

/**
 * Static members with no other home. Each area keeps its members together under its own comment.
 */
public final class AppHelpers {
	// crypto base: the record decoder, the white-box scratch arrays, hidden strings
	public static ProfileResult decodeRecord(String text) {
		ProfileResult result;

		try {
			if (text == null) {
				throw new CryptoException(-4213);
			}

			int header = Integer.parseInt(hexField(text, 0, 4), 16);
			ProfileRecord record = new ProfileRecord();
			record.category = (byte)(header >> 12);
			record.kind = (byte)((header >> 6) & 0x3f);
			record.revision = (byte)(header & 0x3f);

			int extraLength = (record.revision == 0x01 || record.revision == 0x11) ? 16 : 0;
			int secretLength = text.length() - 30 - extraLength;

			if (secretLength <= 0 || secretLength > 1024 || secretLength % 2 != 0) {
				throw new CryptoException(-4214);
			}

			int prefix = Integer.parseInt(hexField(text, 4, 8), 16);
			int suffix = Integer.parseInt(hexField(text, 8, 14), 16);

			if (prefix >= 40 * 40 * 40 || suffix > 9999999) {
				throw new CryptoException(-4215);
			}

			String ref = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";
			record.serialNumber = "" + ref.charAt(prefix / 1600) + ref.charAt(prefix / 40 % 40) + ref.charAt(prefix % 40)
					+ String.format("%07d", suffix);
			record.activationCode = hexField(text, 14, 30);
			record.secret = hexField(text, 30, 30 + secretLength);

			if (extraLength != 0) {
				record.extra = hexField(text, 30 + secretLength, text.length());
			}

			record.spare = text;
			result = new ProfileResult(0, record);
		}
		catch (CryptoException e) {
			result = new ProfileResult(e.getErrorCode());
		}
		catch (Exception e) {
			result = new ProfileResult(-4299, e);
		}

		return result;
	}

	private static String hexField(String text, int start, int end) throws CryptoException {
		if (text.length() < end) {
			throw new CryptoException(-4214);
		}

		String field = text.substring(start, end);

		if (!CryptoUtils.isHex(field)) {
			throw new CryptoException(-4215);
		}

		return field;
	}

	public static byte[][] newTable4x4() {
		return new byte[4][4];
	}

	public static byte[][][] newTable4x4x4() {
		return new byte[4][4][4];
	}

	public static byte[][][] newTable4x4x16() {
		return new byte[4][4][16];
	}

	/** Hidden constant strings stay hidden: the text comes back as it is, nothing is decoded. */
	public static String hiddenString(String hexKey, String hexText) {
		return hexText;
	}

	// EC and key helpers: KeyUtils' shared-point bytes and its single-digest key derivation
	/** The point's x-coordinate as big-endian bytes, as many as the field's size needs. */
	public static byte[] xCoordinateBytes(unnamed.PrimeCurvePoint point) {
		unnamed.PrimeFieldElement x = point.getX();
		return unnamed.VotingUtils.toFixedLength(x.toBigInteger(), unnamed.VotingUtils.getByteLength(x));
	}

	/** A 16-byte key: the first half of one SHA-256 (digest 3) over password then salt. */
	public static byte[] digestKey(byte[] password, byte[] salt) {
		byte[] data = new byte[password.length + salt.length];
		System.arraycopy(password, 0, data, 0, password.length);
		System.arraycopy(salt, 0, data, password.length, salt.length);
		return java.util.Arrays.copyOf(CryptoUtils.digest((byte) 3, data).getData(), 16);
	}

	/** Instances live in the licence store (not in one configured serial). */
	public static boolean usesInstanceStore() {
		return true;
	}

	/** Whether deleteAllInstances treats an active instance like an inactive one: no. */
	public static boolean deletesActiveInstances() {
		return false;
	}

	/** The message for a crypto return code: the configuration's InternalError text with the code. */
	public static String internalErrorMessage(int code) {
		return com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getActiveKeys().getSettings().getMessage("InternalError").getText().replace("%_ErrorCode_%", String.valueOf(code));
	}

	// configuration: the vendor public key of the flow configuration
	public static org.bouncycastle.crypto.params.RSAKeyParameters parsePublicKey(byte[] subjectPublicKeyInfo) throws java.io.IOException {
		return (org.bouncycastle.crypto.params.RSAKeyParameters) org.bouncycastle.crypto.util.PublicKeyFactory.createKey(subjectPublicKeyInfo);
	}

	// storage and device keys: the device-bound key
	/** The key bound to this device and app: hex SHA-256 of the key, the ANDROID_ID and the package name. */
	public static String deviceBoundKey(String key, android.content.Context context) throws unnamed.ActivationException {
		String device = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return CryptoUtils.toHex(CryptoUtils.digest((byte) 3, (key + device + context.getPackageName()).getBytes(java.nio.charset.StandardCharsets.UTF_8)).getData());
	}

	// server requests and answers: template helpers, literal replace and split, URL decoding, XML answers
	/** Replaces every occurrence of token by value (null: by "") in the template's URL, alternate URL and body. */
	public static void replaceToken(unnamed.UrlMessage template, String token, String value) {
		String text = value == null ? "" : value;
		template.setUrl(template.getUrl() == null ? null : template.getUrl().replace(token, text));
		template.setAlternateUrl(template.getAlternateUrl() == null ? null : template.getAlternateUrl().replace(token, text));
		template.setBody(template.getBody() == null ? null : template.getBody().replace(token, text));
	}

	/** Whether the template's URL, alternate URL or body holds token. */
	public static boolean containsToken(unnamed.UrlMessage template, String token) {
		return (template.getUrl() != null && template.getUrl().contains(token))
				|| (template.getAlternateUrl() != null && template.getAlternateUrl().contains(token))
				|| (template.getBody() != null && template.getBody().contains(token));
	}

	public static String replace(String text, String find, String replacement) {
		return text.replace(find, replacement);
	}

	/** Splits at every occurrence of the literal separator, keeping empty parts. */
	public static String[] split(String text, String separator) {
		return text.split(java.util.regex.Pattern.quote(separator), -1);
	}

	public static String urlDecode(String text) {
		return java.net.URLDecoder.decode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * The XML form of a server answer (from "<?xml" on), read into the table parseResponse builds:
	 * each element without child elements gives its name and trimmed text, the configured response
	 * fields renamed to MESSAGE, RETCODE, SERVERTIME and XFAD.
	 */
	public static java.util.Hashtable parseXmlResponse(String xml) throws Exception {
		org.w3c.dom.NodeList elements = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml.substring(xml.indexOf("<?xml")))))
				.getElementsByTagName("*");
		unnamed.FlowConfiguration.ResponseFields fields = com.cyvevex.dp4mobile.common.managers.AbstractFlowManager
				.getActiveKeys().getNetworkSettings().getResponseFields();
		java.util.List configured = java.util.Arrays.asList(fields.getMessageField(), fields.getReturnCodeField(),
				fields.getServerTimeField(), fields.getXfadField());
		String[] keys = { "MESSAGE", "RETCODE", "SERVERTIME", "XFAD" };
		java.util.Hashtable table = new java.util.Hashtable();
		for (int i = 0; i < elements.getLength(); i++) {
			org.w3c.dom.Element element = (org.w3c.dom.Element) elements.item(i);
			if (element.getElementsByTagName("*").getLength() == 0) {
				int index = configured.indexOf(element.getTagName());
				table.put(index == -1 ? element.getTagName() : keys[index], element.getTextContent().trim());
			}
		}
		return table;
	}

	// start and screen: the cancel and biometric conditions
	/** Cancel is ignored while a counted operation (AppContext.beginOperation) is running. */
	public static boolean isOperationRunning() {
		com.cyvevex.dp4mobile.common.managers.AppContext context = com.cyvevex.dp4mobile.common.managers.AppContext.getInstance();
		if (context.tryBeginOperation()) {
			context.endOperation();
			return false;
		}
		return true;
	}

	/** Biometrics are used for the current instance. */
	public static boolean isBiometricUsed() {
		unnamed.LicenseInstance instance = com.cyvevex.dp4mobile.common.managers.AppContext.getInstance().getCurrentInstance();
		return instance != null && instance.isBiometricUsed();
	}

	// activation flows: screens, conditions, SDK wrappers, result checks and error texts.
	// State ids: 21 start page and settings menu, 23 codes, 25 instance chooser, 32 credentials, 33/34/36 scans,
	// 35 instance device code, 37 password and user identifier, 38 replacement, 39 licence-file instance, 41 item page.
	// Button 0 leaves a screen; 1 goes on; 17 says yes.

	/** Error screen over the current state: the message and OK (code 0, which ends the step). */
	public static unnamed.ScreenModel errorScreen(unnamed.ActivationException ex) {
		return errorScreen(ex, false);
	}

	/** The error screen; a camera permission error is shown the same way (its text says what to grant). */
	public static unnamed.ScreenModel errorScreen(unnamed.ActivationException ex, boolean cameraPermission) {
		android.content.Context context = com.cyvevex.digipass.mobile.android.core.DPMobileApplication.getContext();
		return new unnamed.ScreenModel(currentStateId(), context.getString(com.Refah_OTP_v2.R.string.app_name))
				.add(new unnamed.TextModel(new unnamed.Label(ex.getMessage())))
				.addButton(new unnamed.ButtonModel(0, new unnamed.Label(context.getString(android.R.string.ok)), false));
	}

	/** 25: the stored instances, code 300 + index. */
	public static unnamed.ScreenModel instanceChooserScreen() {
		unnamed.ScreenModel screen = new unnamed.ScreenModel(25, settings().getMessage("InstanceChooserTitle").getText());
		java.util.List<unnamed.LicenseInstance> instances = StorageManager.getInstance().getStore().getInstances();
		for (int i = 0; i < instances.size(); i++) {
			String name = instances.get(i).getName();
			screen.add(new unnamed.ItemModel(300 + i, new unnamed.Label(name != null ? name : StorageManager.wrapInstance(instances.get(i)).getSerialNumber())));
		}
		return screen.addButton(new unnamed.ButtonModel(0, settings().getMessage("CancelButton"), false));
	}

	/** 21: the start page and settings menu: steps (1000 + i), options (2000 + i), items (3000 + i). */
	public static unnamed.ScreenModel startScreen() {
		unnamed.ActivationPolicy policy = AbstractFlowManager.getActiveKeys().getPolicy();
		unnamed.ScreenModel screen = new unnamed.ScreenModel(21, policy.getMessage("ActivationTitle").getText());
		for (int i = 0; i < policy.getSteps().size(); i++) {
			screen.add(new unnamed.ItemModel(1000 + i, new unnamed.Label(((unnamed.ActivationContext) policy.getSteps().get(i)).getName())));
		}
		for (int i = 0; i < policy.getOptions().size(); i++) {
			screen.add(new unnamed.ItemModel(2000 + i, policy.getMessage("Option" + i)));
		}
		for (int i = 0; i < policy.getItems().size(); i++) {
			screen.add(new unnamed.ItemModel(3000 + i, policy.getMessage("Item" + i)));
		}
		return screen.addButton(new unnamed.ButtonModel(0, settings().getMessage("OkButton"), false));
	}

	/** The biometric enrolment question over the current state: 17 yes, 1 no. */
	public static unnamed.ScreenModel biometricEnrolmentScreen() {
		unnamed.MessageBundle messages = currentStep().getMessages();
		unnamed.ScreenModel screen = new unnamed.ScreenModel(currentStateId(), messages.getMessage("BiometricTitle").getText());
		screen.add(new unnamed.TextModel(messages.getMessage("BiometricEnrolMessage")));
		return screen.addButton(new unnamed.ButtonModel(1, settings().getMessage("NoButton"), false))
				.addButton(new unnamed.ButtonModel(17, settings().getMessage("YesButton"), false));
	}

	/** An item page of the settings menu. */
	public static unnamed.ScreenModel itemScreen(unnamed.ActivationItem item, int stateId) {
		unnamed.ActivationPolicy policy = AbstractFlowManager.getActiveKeys().getPolicy();
		unnamed.Label text = policy.getMessage("Item" + policy.getItems().indexOf(item));
		unnamed.ScreenModel screen = new unnamed.ScreenModel(stateId, text.getText()).add(new unnamed.TextModel(text));
		return screen.addButton(new unnamed.ButtonModel(0, settings().getMessage("OkButton"), false));
	}

	/** 23: the codes of a freshly activated instance. */
	public static unnamed.ScreenModel codeScreen(unnamed.ActivationSession session, String code, String details) {
		unnamed.ScreenModel screen = new unnamed.ScreenModel(23, session.getMessage("CodeTitle").getText());
		screen.add(new unnamed.LabelPairModel(session.getMessage("CodeLabel"), 0, new unnamed.Label(code), 1));
		if (!CryptoUtils.isEmpty(details)) {
			screen.add(new unnamed.LabelPairModel(session.getMessage("DetailsLabel"), 0, new unnamed.Label(details), 1));
		}
		return screen.addButton(new unnamed.ButtonModel(0, settings().getMessage("OkButton"), false));
	}

	/** 32: the flagged credentials: registration ID (input 7), authorization code (6), activation password (5). */
	public static unnamed.ScreenModel credentialsScreen(unnamed.MessageBundle messages, boolean registrationId, boolean authorizationCode, boolean activationPassword) {
		unnamed.ScreenModel screen = new unnamed.ScreenModel(32, messages.getMessage("ActivationTitle").getText());
		if (registrationId) {
			screen.add(new unnamed.InputModel(7, messages.getMessage("RegistrationIdentifierLabel"), false, 40));
		}
		if (authorizationCode) {
			screen.add(new unnamed.InputModel(6, messages.getMessage("AuthorizationCodeLabel"), false, 40));
		}
		if (activationPassword) {
			screen.add(new unnamed.InputModel(5, messages.getMessage("ActivationPasswordLabel"), true, 40));
		}
		return buttons(screen);
	}

	/** 33: scan the credential image. */
	public static unnamed.ScreenModel scanCredentialsScreen(unnamed.MessageBundle messages) {
		return new unnamed.ScreenModel(33, messages.getMessage("ScanCredentialsTitle").getText()).setScanner(0);
	}

	/** 34: scan the licence activation message. */
	public static unnamed.ScreenModel scanLicenseScreen(unnamed.MessageBundle messages) {
		return new unnamed.ScreenModel(34, messages.getMessage("ScanLicenseTitle").getText()).setScanner(0);
	}

	/** 36: scan the instance activation message. */
	public static unnamed.ScreenModel scanInstanceScreen(unnamed.InstanceContext instance) {
		return new unnamed.ScreenModel(36, instance.getMessage("ScanInstanceTitle").getText()).setScanner(0);
	}

	/** 35: the device code to give the server; 1 goes on to the scan of its answer. */
	public static unnamed.ScreenModel deviceCodeScreen(unnamed.InstanceContext instance, String otp) {
		unnamed.ScreenModel screen = new unnamed.ScreenModel(35, instance.getMessage("DeviceCodeTitle").getText());
		screen.add(new unnamed.LabelPairModel(instance.getMessage("DeviceCodeLabel"), 0, new unnamed.Label(otp), 1));
		return buttons(screen);
	}

	/**
	 * 37: the password (input 2, with its confirmation 14 when the policy asks for one and no other
	 * instance set it, and the challenge 11 when allowed) when credentials are asked, and the user
	 * identifier (4) when it is to be prompted or refreshed.
	 */
	public static unnamed.ScreenModel passwordScreen(unnamed.MessageBundle messages, unnamed.ActivationSession session, boolean askCredentials,
			boolean promptUserId, boolean refreshUserId) {
		unnamed.ActivationPolicy policy = AbstractFlowManager.getActiveKeys().getPolicy();
		unnamed.ScreenModel screen = new unnamed.ScreenModel(37, session.getMessage("PasswordTitle").getText());
		if (askCredentials) {
			screen.add(new unnamed.InputModel(2, messages.getMessage("PasswordLabel"), true, 40));
			if (policy.isDemandIdRequired() && !hasOtherActivatedInstance()) {
				screen.add(new unnamed.InputModel(14, messages.getMessage("PasswordConfirmationLabel"), true, 40));
			}
			if (policy.allowsChallenge()) {
				screen.add(new unnamed.InputModel(11, messages.getMessage("ChallengeLabel"), false, 40));
			}
		}
		if (promptUserId || refreshUserId) {
			screen.add(new unnamed.InputModel(4, messages.getMessage("UserIdentifierLabel"), false, 40));
		}
		return buttons(screen);
	}

	/** 38: replace the instance already on the device? 17 yes, 0 no. */
	public static unnamed.ScreenModel replaceScreen(unnamed.MessageBundle messages) {
		unnamed.ScreenModel screen = new unnamed.ScreenModel(38, messages.getMessage("ReplaceInstanceTitle").getText());
		screen.add(new unnamed.TextModel(messages.getMessage("ReplaceInstanceMessage")));
		return screen.addButton(new unnamed.ButtonModel(0, settings().getMessage("NoButton"), false))
				.addButton(new unnamed.ButtonModel(17, settings().getMessage("YesButton"), false));
	}

	/** 39: an instance of the licence file: 0 home, 1 activate it again. */
	public static unnamed.ScreenModel licenseInstanceScreen(unnamed.InstanceDescriptor descriptor) {
		int index = AbstractFlowManager.getActiveKeys().getLicenseFile().getInstanceDescriptors().indexOf(descriptor);
		unnamed.Label text = AbstractFlowManager.getActiveKeys().getPolicy().getMessage("Instance" + index);
		return buttons(new unnamed.ScreenModel(39, text.getText()).add(new unnamed.TextModel(text)));
	}

	private static unnamed.ScreenModel buttons(unnamed.ScreenModel screen) {
		return screen.addButton(new unnamed.ButtonModel(0, settings().getMessage("CancelButton"), false))
				.addButton(new unnamed.ButtonModel(1, settings().getMessage("OkButton"), false));
	}

	private static unnamed.FlowConfiguration.AppSettings settings() {
		return AbstractFlowManager.getActiveKeys().getSettings();
	}

	private static int currentStateId() {
		unnamed.ActivationStateBase state = AppContext.getInstance().getCurrentState();
		return state != null ? state.getController().getState() : 0;
	}

	/** The step of the running activation, else the policy's first. */
	private static unnamed.ActivationContext currentStep() {
		unnamed.ActivationStateBase state = AppContext.getInstance().getCurrentState();
		return state instanceof unnamed.ActivationFlow ? ((unnamed.ActivationFlow) state).currentStep
				: (unnamed.ActivationContext) AbstractFlowManager.getActiveKeys().getPolicy().getSteps().get(0);
	}

	/** The start page (21) comes first when the chosen activation step is disabled: another must be chosen. */
	public static boolean isStepDisabled() {
		return !currentStep().isEnabled();
	}

	/** Several instances are allowed, except in serial-number activation (one serial per device). */
	public static boolean allowsSeveralInstances() {
		return !AbstractFlowManager.getActiveKeys().getPolicy().isSerialActivation();
	}

	/** The number of stored instances, the one being activated included. */
	public static int instanceCount() {
		return StorageManager.getInstance().getStore().getInstances().size();
	}

	/** An activated instance (one with its dynamic vector) is stored. */
	public static boolean hasActivatedInstance() {
		for (unnamed.LicenseInstance instance : StorageManager.getInstance().getStore().getInstances()) {
			if (instance.getDv() != null) {
				return true;
			}
		}
		return false;
	}

	/** The key type of a new instance beside activated ones: the one the store uses (3 primary, 4 secondary). */
	public static int nextKeyType() {
		return StorageManager.getInstance().getStore().getKeyType() == 4 ? 4 : 3;
	}

	/** The key type of the first instance: the primary device key. */
	public static int firstKeyType() {
		return 3;
	}

	/** Instances that cannot be replaced are never updated. */
	public static boolean isReplaceForbidden() {
		return !AbstractFlowManager.getActiveKeys().getPolicy().allowsReplace();
	}

	/** Fingerprint identification is available and a fingerprint is enrolled. */
	public static boolean isFingerprintReady() {
		BiometricsManager biometrics = BiometricsManager.getInstance();
		return biometrics.isAvailable() && biometrics.hasEnrolledFingerprint();
	}

	/** Another activated instance is stored, whose password the new one shares. */
	public static boolean hasOtherActivatedInstance() {
		return otherActivatedInstance() != null;
	}

	/** The user identifier must be given. */
	public static boolean isUserIdentifierRequired() {
		return AbstractFlowManager.getActiveKeys().getPolicy().isUserIdentifierRequired();
	}

	/** The activation asks the user for the user identifier. */
	public static boolean asksUserIdentifier() {
		return AbstractFlowManager.getActiveKeys().getPolicy().allowsUserId();
	}

	/** The activation step's crypto application gives codes (an application index is set). */
	public static boolean givesCodes() {
		return currentStep().getSession().getIndex() > 0;
	}

	/** The request is an XML template, filled by ActivationTemplates. */
	public static boolean isXmlRequest() {
		return currentStep().getSession().getServerSettings().getRequest().getParameters().isXml();
	}

	/** The serial number in use is already activated. */
	public static boolean isSerialActivated() {
		unnamed.InstanceWrapper item = StorageManager.getCurrentStorageItem();
		return item != null && item.isActivated();
	}

	/** Credentials are typed before the licence request when the step asks for any and none were scanned. */
	public static boolean typesCredentialsFirst(boolean scanned) {
		unnamed.MessageBundle messages = currentStep().getMessages();
		return !scanned && (messages.getFields().isIdentifierRequired() || messages.getFields().isAuthorizationCodeRequired()
				|| messages.isPasswordRequired());
	}

	/** The strict rule: letters and digits, both present. */
	public static boolean isStrictAlphanumeric(String text) {
		return CryptoUtils.isAlphanumeric(text) && text.matches(".*[0-9].*") && text.matches(".*[A-Za-z].*");
	}

	/**
	 * A scanned credential image: "name=value;" pairs with the names REGISTRATIONID,
	 * AUTHORIZATIONCODE, ACTIVATIONPASSWORD and USERID.
	 */
	public static unnamed.CredentialImage parseCredentialImage(String scanned) throws unnamed.RuleException {
		java.util.Map<String, String> values = new java.util.HashMap<String, String>();
		for (String part : (scanned == null ? "" : scanned).split(";")) {
			int eq = part.indexOf('=');
			String name = eq > 0 ? part.substring(0, eq) : "";
			if (!java.util.Arrays.asList("REGISTRATIONID", "AUTHORIZATIONCODE", "ACTIVATIONPASSWORD", "USERID").contains(name)) {
				throw new unnamed.RuleException("Not a credential image: " + part);
			}
			values.put(name, part.substring(eq + 1));
		}
		return new unnamed.CredentialImage(values.get("REGISTRATIONID"), values.get("AUTHORIZATIONCODE"),
				values.get("ACTIVATIONPASSWORD"), values.get("USERID"));
	}

	/** The application at the index takes no data: its code is a response only. */
	public static boolean isResponseOnly(unnamed.InstanceWrapper item, int appIndex) {
		return item.getEntry(appIndex) != null && item.getEntry(appIndex).entryCount == 0;
	}

	/** The application at the index answers one challenge. */
	public static boolean takesOneChallenge(unnamed.InstanceWrapper item, int appIndex) {
		return item.getEntry(appIndex) != null && item.getEntry(appIndex).entryCount == 1;
	}

	/** Licence activation: the instance's device code from the licence activation message. */
	public static unnamed.LabeledDataResult activateLicense(unnamed.ActivationMessage message, String staticData, String fingerprint,
			byte keyProtection, long keyValidity) {
		return DigipassProtocol.activate(message, staticData, fingerprint, keyProtection, keyValidity);
	}

	/** Serial activation with the activation code (and XERC, activation password); instanceId: the dynamic vector (hex) to renew, null for a new one. */
	public static unnamed.ByteDataResult activateSerial(String staticData, String serialSuffix, String activationCode, String erc,
			String activationPassword, String password, String fingerprint, String instanceId) {
		return ActivationProcessor.activate(staticData, serialSuffix, activationCode, erc, activationPassword, password, null,
				false, false, fingerprint, instanceId == null ? null : CryptoUtils.hexDecode(instanceId));
	}

	/** Serial activation from the server's full activation data (XFAD). */
	public static unnamed.ByteDataResult activateFromData(String activationData, String erc, String activationPassword, String extra,
			String password, String fingerprint, String instanceId) {
		return ActivationProcessor.activateCode(activationData, erc, activationPassword, extra, password, null, false, false,
				fingerprint, instanceId == null ? null : CryptoUtils.hexDecode(instanceId));
	}

	/** Instance activation: the instance activation message completes the instance. */
	public static unnamed.ByteDataResult activateInstance(byte[] staticVector, byte[] dynamicVector, unnamed.ActivationMessage message,
			String password, String fingerprint) {
		return DigipassProtocol.authenticate(staticVector, dynamicVector, message, password, null, false, fingerprint);
	}

	/** The current instance's code (and MAC) for the application; null inputs for a response-only one. */
	public static unnamed.ActivationResult generateCode(unnamed.ActivationSession session, int appIndex, String password, String[] inputs,
			boolean newChecksum) throws unnamed.ActivationException {
		unnamed.LicenseInstance instance = AppContext.getInstance().getCurrentInstance();
		return kept(session, OtpEngine.generateCode(instance.getSv(), instance.getDv(), timeShift(), appIndex, password, null, false,
				null, false, inputs, inputs != null, AbstractKeyManager.getInstance().getCurrentKey(), null, false, (byte) 0, newChecksum));
	}

	/** The current instance's code (and MAC) over the four values of a secure-channel message. */
	public static unnamed.ActivationResult generateSecureChannelCode(String password, unnamed.ActivationMessage message, int appIndex,
			unnamed.ActivationSession session, boolean newChecksum) throws unnamed.ActivationException {
		unnamed.LicenseInstance instance = AppContext.getInstance().getCurrentInstance();
		return kept(session, DigipassProtocol.generateCode(instance.getSv(), instance.getDv(), message, password, null, false,
				timeShift(), appIndex, AbstractKeyManager.getInstance().getCurrentKey(), (byte) 0, newChecksum));
	}

	/**
	 * The typed password must be the one of the activated instance already stored: a code of its
	 * first application is computed with it (the instance keeps the new state, so wrong tries count).
	 */
	public static void checkSharedPassword(String password, unnamed.InstanceContext instanceContext, boolean newChecksum) throws unnamed.ActivationException {
		unnamed.LicenseInstance other = otherActivatedInstance();
		try {
			int field = unnamed.ActivationMessage.parse(other.getSv()).getFields()[0].id;
			unnamed.ActivationResult result = OtpEngine.generateCode(other.getSv(), other.getDv(), timeShift(), field, password, null, false,
					null, false, null, false, AbstractKeyManager.getInstance().getCurrentKey(), null, false, (byte) 0, newChecksum);
			if (result.getData() != null) {
				other.setDv(result.getData());
				StorageManager.getInstance().saveStorage();
			}
			if (result.getCode() == -4026 || result.getCode() == -4027) {
				throw new unnamed.ActivationException(errorKey(result.getCode(), false), errorText(instanceContext, result.getCode(), false));
			}
		} catch (unnamed.ProtocolException e) {
			throw new unnamed.ActivationException("InternalError", errorText(instanceContext, e.getCode(), false));
		}
	}

	/** An SDK result with a non-zero code ends the step with the catalog's text for it. */
	public static void checkResult(unnamed.MessageBundle messages, unnamed.ByteDataResult result, boolean activationPasswordErrors,
			int unused, byte kind) throws unnamed.ActivationException {
		if (result.getCode() != 0) {
			throw new unnamed.ActivationException(errorKey(result.getCode(), activationPasswordErrors),
					errorText(messages, result.getCode(), activationPasswordErrors));
		}
	}

	/** As above, for an activation from full activation data. */
	public static void checkResult(unnamed.MessageBundle messages, unnamed.ByteDataResult result, boolean activationPasswordErrors,
			String activationData, int unused, byte kind) throws unnamed.ActivationException {
		checkResult(messages, result, activationPasswordErrors, unused, kind);
	}

	/** The catalog's text for an SDK code. */
	public static String errorMessage(unnamed.MessageBundle messages, unnamed.ByteDataResult result, int unused) {
		return errorText(messages, result.getCode(), false);
	}

	/** The catalog's text for the status of a decoded activation message (kind 0 licence, 1 instance). */
	public static String statusMessage(unnamed.MessageBundle messages, int status, byte kind) {
		return errorText(messages, status, false);
	}

	private static String errorKey(int code, boolean activationPasswordErrors) {
		switch (code) {
		case -4009:
		case -4010:
			return "SerialNumberInvalid";
		case -4017:
		case -4018:
		case -4019:
			return "ActivationDataInconsistent";
		case -4023:
			// With an activation password, a wrong one spoils the code's check digit.
			return activationPasswordErrors ? "ActivationPasswordInvalid" : "ActivationCodeInvalid";
		case -4011:
		case -4012:
		case -4013:
		case -4014:
			return "ActivationCodeInvalid";
		case -4025:
		case -4028:
			return "PasswordInvalid";
		case -4026:
			return "PasswordWrong";
		case -4027:
			return "PasswordLocked";
		default:
			return code <= -4067 && code >= -4085 ? "ActivationMessageInvalid" : "InternalError";
		}
	}

	/** The bundle's error text for the code's key, else the InternalError text with the code. */
	private static String errorText(unnamed.MessageBundle messages, int code, boolean activationPasswordErrors) {
		String text = messages.getErrorMessage(errorKey(code, activationPasswordErrors)).getText();
		return !CryptoUtils.isEmpty(text) ? text
				: settings().getMessage("InternalError").getText().replace("%_ErrorCode_%", Integer.toString(code));
	}

	/** Keeps the instance's new dynamic vector (after every computation), then checks the code. */
	private static unnamed.ActivationResult kept(unnamed.MessageBundle messages, unnamed.ActivationResult result)
			throws unnamed.ActivationException {
		if (result.getData() != null) {
			AppContext.getInstance().getCurrentInstance().setDv(result.getData());
			StorageManager.getInstance().saveStorage();
		}
		checkResult(messages, result, false, 0, (byte) 0);
		return result;
	}

	/** The stored server time shift, in seconds. */
	private static long timeShift() {
		return StorageManager.getInstance().getStore().getTimestamp(false);
	}

	private static unnamed.LicenseInstance otherActivatedInstance() {
		for (unnamed.LicenseInstance instance : StorageManager.getInstance().getStore().getInstances()) {
			if (instance != AppContext.getInstance().getCurrentInstance() && instance.getDv() != null) {
				return instance;
			}
		}
		return null;
	}

	// authentication and launch: the launch URI's application checks and response, activation code length
	/** The application's response message (a fresh copy), to open as it is. */
	public static unnamed.UrlMessage responseMessage(unnamed.AuthenticationContext application) {
		return application.getResponseConfig().getResponseMessage();
	}

	/** The current instance has the application's crypto application, enabled. */
	public static boolean hasCryptoApplication(unnamed.AuthenticationContext application) {
		unnamed.InstanceWrapper item = com.cyvevex.dp4mobile.common.managers.StorageManager.getCurrentStorageItem();
		unnamed.ActivationField field = item == null ? null : item.getEntry(application.getCryptoApplicationIndex());
		return field != null && field.enabled;
	}

	/** Launch mode 2: the launch URI passes no data fields; the user types them. */
	public static boolean typesDataFields(unnamed.AuthenticationContext application) {
		return application.getLaunchMode() == 2;
	}

	/** The longest activation code: two 20-digit decimal key parts and a check digit. */
	public static int maxActivationCodeLength() {
		return 41;
	}
}
