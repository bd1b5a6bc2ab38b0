package android.support.v4.app;

import unnamed.CryptoException;
import unnamed.CryptoUtils;
import unnamed.ProfileRecord;
import unnamed.ProfileResult;

/**
 * Static members with no other home. Each area keeps its members together under its own comment.
 */
public final class e {
	// crypto base (h-crypto): the record decoder, the white-box scratch arrays, hidden strings
	public static ProfileResult i(String text) {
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

	public static byte[][] c() {
		return new byte[4][4];
	}

	public static byte[][][] d() {
		return new byte[4][4][4];
	}

	public static byte[][][] e() {
		return new byte[4][4][16];
	}

	/** Hidden constant strings stay hidden: the text comes back as it is, nothing is decoded. */
	public static String c(String hexKey, String hexText) {
		return hexText;
	}

	// EC and key helpers (h-sdkrest): KeyUtils' shared-point bytes and its single-digest key derivation
	/** The point's x-coordinate as big-endian bytes, as many as the field's size needs. */
	public static byte[] a(unnamed.SharedSecretCalculator point) {
		unnamed.PublicKeyValue x = point.getX();
		return unnamed.VotingUtils.toFixedLength(x.toBigInteger(), unnamed.VotingUtils.getByteLength(x));
	}

	/** A 16-byte key: the first half of one SHA-256 (digest 3) over password then salt. */
	public static byte[] c(byte[] password, byte[] salt) {
		byte[] data = new byte[password.length + salt.length];
		System.arraycopy(password, 0, data, 0, password.length);
		System.arraycopy(salt, 0, data, password.length, salt.length);
		return java.util.Arrays.copyOf(CryptoUtils.runCipher((byte) 3, data).getData(), 16);
	}

	/** Instances live in the licence store (not in one configured serial). */
	public static boolean ae() {
		return true;
	}

	/** Whether deleteAllInstances treats an active instance like an inactive one: no. */
	public static boolean Q() {
		return false;
	}

	/** The message for a crypto return code: the configuration's InternalError text with the code. */
	public static String b(int code) {
		return com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getActiveKeys().getSettings().getMessage("InternalError").getText().replace("%_ErrorCode_%", String.valueOf(code));
	}

	// configuration (h-config): the vendor public key of the flow configuration
	public static unnamed.RsaKeyParameters a(byte[] subjectPublicKeyInfo) throws java.io.IOException {
		org.bouncycastle.crypto.params.RSAKeyParameters key = (org.bouncycastle.crypto.params.RSAKeyParameters)
				org.bouncycastle.crypto.util.PublicKeyFactory.createKey(subjectPublicKeyInfo);
		return new unnamed.RsaKeyParameters(key.isPrivate(), key.getModulus(), key.getExponent());
	}

	// storage and device keys (h-storage): the device-bound key
	/** The key bound to this device and app: hex SHA-256 of the key, the ANDROID_ID and the package name. */
	public static String a(String key, android.content.Context context) throws unnamed.ActivationException {
		String device = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return CryptoUtils.toHex(CryptoUtils.runCipher((byte) 3, (key + device + context.getPackageName()).getBytes(java.nio.charset.StandardCharsets.UTF_8)).getData());
	}

	// server requests and answers (h-network): template helpers, literal replace and split, URL decoding, XML answers
	/** Replaces every occurrence of token by value (null: by "") in the template's URL, alternate URL and body. */
	public static void a(unnamed.UrlMessage template, String token, String value) {
		String text = value == null ? "" : value;
		template.setUrl(template.getUrl() == null ? null : template.getUrl().replace(token, text));
		template.setAlternateUrl(template.getAlternateUrl() == null ? null : template.getAlternateUrl().replace(token, text));
		template.setBody(template.getBody() == null ? null : template.getBody().replace(token, text));
	}

	/** Whether the template's URL, alternate URL or body holds token. */
	public static boolean a(unnamed.UrlMessage template, String token) {
		return (template.getUrl() != null && template.getUrl().contains(token))
				|| (template.getAlternateUrl() != null && template.getAlternateUrl().contains(token))
				|| (template.getBody() != null && template.getBody().contains(token));
	}

	public static String b(String text, String find, String replacement) {
		return text.replace(find, replacement);
	}

	/** Splits at every occurrence of the literal separator, keeping empty parts. */
	public static String[] d(String text, String separator) {
		return text.split(java.util.regex.Pattern.quote(separator), -1);
	}

	public static String n(String text) {
		return java.net.URLDecoder.decode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	// start and screen (h-ui): the error screen, the cancel, biometric and stored-instance conditions
	/** The error screen: the exception's text and an OK button that sends 0 (back to the flow). */
	public static unnamed.ScreenModel a(unnamed.ActivationException ex) {
		android.content.Context context = com.cyvevex.digipass.mobile.android.core.DPMobileApplication.getContext();
		return new unnamed.ScreenModel(0, context.getString(com.Refah_OTP_v2.R.string.app_name))
				.add(new unnamed.TextModel(new unnamed.Label(ex.getMessage())))
				.addButton(new unnamed.ButtonModel(0, new unnamed.Label(context.getString(android.R.string.ok)), false));
	}

	/** Cancel is ignored while a counted operation (AppContext.beginOperation) is running. */
	public static boolean I() {
		com.cyvevex.dp4mobile.common.managers.AppContext context = com.cyvevex.dp4mobile.common.managers.AppContext.getInstance();
		if (context.tryBeginOperation()) {
			context.endOperation();
			return false;
		}
		return true;
	}

	/** Biometrics are used for the current instance. */
	public static boolean P() {
		unnamed.LicenseInstance instance = com.cyvevex.dp4mobile.common.managers.AppContext.getInstance().getCurrentInstance();
		return instance != null && instance.isBiometricUsed();
	}

	/** At least one activated (initialized) instance is stored. */
	public static boolean ah() {
		for (Object instance : com.cyvevex.dp4mobile.common.managers.StorageManager.getInstance().getStore().getInstances()) {
			if (((unnamed.LicenseInstance) instance).isInitialized()) {
				return true;
			}
		}
		return false;
	}
}
