package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.digipass.sdk.obfuscated.CodeConverter;
import com.cyvevex.digipass.sdk.obfuscated.CryptoHelper;
import com.cyvevex.digipass.sdk.obfuscated.DigipassProtocol;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ActivationServer;
import server.ActivationServer.Received;
import unnamed.ActivationMessage;
import unnamed.CryptoUtils;
import unnamed.FlowConfiguration;
import unnamed.DeviceInfoManager;
import unnamed.EncodedStringManager;
import unnamed.FlowConfigurationParser;
import unnamed.LegacyStorageMigrationManager;
import unnamed.LicenseInstance;
import unnamed.ProfileRecord;
import unnamed.SecureStorageManager;
import unnamed.TestConfigurations;

/** The activation jobs through DigipassActivity, behind the configuration check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobsTest {
	static final Properties V = new Properties();
	static {
		try {
			V.load(ActivationJobsTest.class.getResourceAsStream("/com/cyvevex/digipass/sdk/obfuscated/vectors.properties"));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
	static final String SV = V.getProperty("staticVector"), SERIAL = V.getProperty("serial"), CODE = V.getProperty("activationCode");

	ActivationServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/** Installs activation-flows.xml with the tokens set; one step unless both are kept. */
	private DigipassActivity start(String serial, String online, String auth, String dsApp, String enabled, boolean bothSteps)
			throws Exception {
		stop();
		server = new ActivationServer(0);
		String xml = new String(ActivationJobsTest.class.getResourceAsStream("/unnamed/activation-flows.xml").readAllBytes(),
				StandardCharsets.UTF_8).replace("@SV@", SV).replace("@SERIAL@", serial).replace("@ONLINE@", online)
				.replace("@AUTH@", auth).replace("@DSAPP@", dsApp).replace("@ENABLED@", enabled).replace("@URL@", server.getUrl())
				.replace("@APP@", "true".equals(serial) && "false".equals(online) ? "1" : "0");
		FlowConfiguration config = FlowConfigurationParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		if (!bothSteps) {
			config.getPolicy().getSteps().remove(1);
		}
		TestConfigurations.install(config);
		return launch();
	}

	private static DigipassActivity launch() throws Exception {
		DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Screen.settle(activity);
		return activity;
	}

	private static List<String> click(DigipassActivity activity, String text) throws Exception {
		View view = Screen.find(activity, text);
		assertNotNull(text + " in " + Screen.texts(activity), view);
		view.performClick();
		return Screen.settle(activity);
	}

	/** Types the values into the screen's inputs, in order, then presses OK. */
	private static List<String> enter(DigipassActivity activity, String... values) throws Exception {
		List<EditText> inputs = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), inputs);
		assertEquals(Screen.texts(activity).toString(), values.length, inputs.size());
		for (int i = 0; i < values.length; i++) {
			inputs.get(i).setText(values[i]);
		}
		return click(activity, "OK");
	}

	private static void collect(View view, List<EditText> inputs) {
		if (view instanceof EditText && view.isShown()) {
			inputs.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), inputs);
			}
		}
	}

	private static List<LicenseInstance> stored() {
		return StorageManager.getInstance().getStore().getInstances();
	}

	/** The stored instances after a restart of the storage. */
	private static List<LicenseInstance> restarted() throws Exception {
		DeviceInfoManager.init();
		EncodedStringManager.init();
		SecureStorageManager.init(RuntimeEnvironment.getApplication());
		LegacyStorageMigrationManager.init(RuntimeEnvironment.getApplication());
		StorageManager.getInstance().loadStorage();
		return stored();
	}

	@Test
	public void serialActivationOffline() throws Exception {
		DigipassActivity activity = start("true", "false", "false", "false", "true", false);
		click(activity, "OTP");
		enter(activity, SERIAL, CODE.substring(0, 20) + (char) ('0' + (CODE.charAt(20) - '0' + 1) % 10));
		assertTrue(enter(activity, "1234", "1234").contains("Wrong activation code"));
		click(activity, "OK");
		assertEquals(0, stored().size());

		click(activity, "OTP");
		enter(activity, SERIAL, CODE);
		// The step's application (1, response only) gives the first code.
		String codes = enter(activity, "1234", "1234").toString();
		assertTrue(codes, codes.matches(".*\\b\\d{6}\\b.*"));
		assertTrue("home lists it", click(activity, "OK").contains("Bank"));
		assertEquals(1, stored().size());
		byte[] dv = stored().get(0).getDv();
		assertNotNull(dv);
		List<LicenseInstance> again = restarted();
		assertEquals(1, again.size());
		assertTrue(java.util.Arrays.equals(dv, again.get(0).getDv()));
	}

	/** A link without the serial number, for a serial source not yet filled: the serial check refuses it. */
	@Test
	public void serialActivationLinkWithoutTheSerial() throws Exception {
		start("true", "false", "false", "false", "true", false);
		java.lang.reflect.Field source = FlowConfiguration.SerialSource.class.getDeclaredField("serial");
		source.setAccessible(true);
		source.set(com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getActiveKeys().getSerialSource(), SV.replace("040F08E0", "040F0860"));
		DigipassActivity link = Robolectric.buildActivity(DigipassActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("refahotp://OTP?activationcode=" + CODE))).setup().get();
		Screen.settle(link);
		assertTrue(enter(link, "1234", "1234").contains("Wrong serial number"));
	}

	@Test
	public void serialActivationOnline() throws Exception {
		DigipassActivity activity = start("true", "true", "false", "false", "true", false);
		server.answer("RETCODE", "7", "MESSAGE", "Registration unknown");
		click(activity, "OTP");
		assertTrue(enter(activity, "nobody").contains("Registration unknown"));
		click(activity, "OK");

		server.answer("XFAD", SV + SERIAL + CODE);
		click(activity, "OTP");
		enter(activity, "user1");
		assertTrue(server.received.get(1).query, server.received.get(1).query.contains("id=user1"));
		enter(activity, "1234", "1234");
		assertEquals(1, stored().size());
		assertEquals("user1", stored().get(0).getRegistrationIdentifier());
		assertEquals(1, restarted().size());
	}

	static String record(int kind, byte[] secret) {
		ProfileRecord p = new ProfileRecord();
		p.kind = (byte) kind;
		p.serialNumber = "ABC" + SERIAL;
		p.activationCode = "0011223344556677";
		p.secret = CryptoUtils.toHex(secret);
		p.extra = "0000000000000000";
		return ProfileRecord.encode(p).getText();
	}

	@Test
	public void licenceActivation() throws Exception {
		DigipassActivity activity = start("false", "false", "true", "false", "true", false);
		// The server's licence message, and its answer to the device code of the instance it makes.
		byte[] sv = CryptoUtils.hexDecode(SV), session = CryptoUtils.hexDecode("5A5A5A5A0102030405060708090A0B0C");
		byte[] sn = CryptoHelper.padAndEncrypt(CryptoHelper.cipher(true, new byte[16], CodeConverter.copyRange(sv, 38, 16), (byte) 1),
				("ABC" + SERIAL).getBytes());
		byte[] secret = new byte[39];
		System.arraycopy(CryptoHelper.cipher(true, sn, session, (byte) 1), 0, secret, 17, 16);
		System.arraycopy(CryptoHelper.cipher(true, session, new byte[16], (byte) 1), 0, secret, 36, 3);
		String licence = record(0, secret);
		String fp = AbstractKeyManager.getInstance().getKeyForSession(new LicenseInstance());
		ActivationMessage message = ActivationProcessor.fetchSettings(licence).getResponse();
		ActivationProcessor ap = ActivationMessage.parse(sv, DigipassProtocol.activate(message, SV, fp, (byte) 1, 0).getData());
		byte[] auth = new byte[22];
		auth[0] = 1;
		System.arraycopy(ActivationProcessor.computeValue(ap, ap.specialField, fp, false), 0, auth, 1, 4);
		System.arraycopy(CryptoHelper.cipher(true, session, new byte[16], (byte) 1), 0, auth, 6, 16);
		String instance = record(1, auth);

		// Cancelling the credential screen, then the instance activation code screen, leaves nothing
		// behind (and, with no instance, leaves the app).
		click(activity, "OTP");
		click(activity, "Cancel");
		assertEquals(0, stored().size());
		assertTrue(activity.isFinishing());
		activity = launch();
		server.answer("XFAD", licence);
		click(activity, "OTP");
		String code = enter(activity, "reg1", "auth1").toString();
		assertTrue(server.received.get(0).query, server.received.get(0).query.contains("id=reg1&code=auth1"));
		assertTrue(code, code.matches(".*\\b\\d{14}\\b.*"));
		click(activity, "Cancel");
		assertEquals(0, stored().size());
		activity = launch();
		server.answer("XFAD", licence);
		click(activity, "OTP");
		enter(activity, "reg1", "auth1");
		// OK goes on to the scan of the server's answer, the instance activation message.
		click(activity, "OK");
		org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("output_result", instance).putExtra("output_code_type", 1));
		Screen.settle(activity);
		enter(activity, "1234", "user7");
		assertEquals("user7", stored().get(0).getUserIdentifier());
		// The device starts empty again: the same licence instance is activated once more below.
		stored().clear();
		StorageManager.getInstance().saveStorage();

		// A DSApp instance: the device code goes to the server, whose answer completes the instance.
		activity = start("false", "false", "true", "true", "true", false);
		for (int run = 0; run < 2; run++) {
			server.answer("XFAD", licence, "DSAPPNONCE", "N1", "DSAPPIV", "I1");
			server.answer("XFAD", instance);
			click(activity, "OTP");
			enter(activity, "reg1", "auth1");
			Received sent = server.received.get(2 * run + 1);
			assertTrue(sent.query, sent.query.matches(".*otp=\\d{14}.*"));
			if (run == 0) {
				// Cancelling the password screen drops the instance being activated.
				click(activity, "Cancel");
				assertEquals(0, stored().size());
				activity = launch();
			}
		}
		enter(activity, "1234", "user7");
		assertEquals(1, restarted().size());
		assertEquals("user7", stored().get(0).getUserIdentifier());
		assertEquals("reg1", stored().get(0).getRegistrationIdentifier());

		// The same serial again: the replacement question, answered yes, replaces the instance.
		server.answer("XFAD", licence, "DSAPPNONCE", "N1", "DSAPPIV", "I1");
		server.answer("XFAD", instance);
		click(activity, "OTP");
		enter(activity, "reg1", "auth1");
		click(activity, "Yes");
		enter(activity, "1234", "user8");
		assertEquals(1, stored().size());
		assertEquals("user8", stored().get(0).getUserIdentifier());
	}

	@Test
	public void settingsMenuCodesReachTheirTargets() throws Exception {
		// The first step is disabled: starting it shows the start page and settings menu (21).
		DigipassActivity activity = start("true", "false", "false", "false", "false", true);
		click(activity, "OTP");
		click(activity, "Help");
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(server.getUrl() + "/help", opened.getDataString());
		assertTrue(click(activity, "About").contains("About"));
		click(activity, "OK");
		click(activity, "OTP");
		assertTrue(click(activity, "OK").contains("Cancel"));
		click(activity, "OTP");
		click(activity, "Second");
		List<EditText> inputs = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), inputs);
		assertEquals("the serial screen of the second step", 2, inputs.size());
	}

	@Test
	public void theBiometricPromptsAnswerIsTaken() throws Exception {
		org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(
				RuntimeEnvironment.getApplication().getSystemService(android.hardware.fingerprint.FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		unnamed.FingerprintManager.init(RuntimeEnvironment.getApplication());
		DigipassActivity activity = start("true", "false", "false", "false", "true", false);
		click(activity, "OTP");
		enter(activity, SERIAL, CODE);
		enter(activity, "1234", "1234");
		String codes = click(activity, "No").toString();
		assertTrue(codes, codes.matches(".*\\b\\d{6}\\b.*"));
		assertTrue(stored().get(0).isBiometricAsked() && !stored().get(0).isBiometricUsed());
	}
}
