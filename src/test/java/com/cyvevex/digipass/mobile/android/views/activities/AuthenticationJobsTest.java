package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;
import com.cyvevex.digipass.sdk.obfuscated.CodeConverter;
import com.cyvevex.digipass.sdk.obfuscated.CryptoHelper;
import com.cyvevex.digipass.sdk.obfuscated.DigipassProtocol;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.BiometricsManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import server.ActivationServer;
import unnamed.ActivationMessage;
import unnamed.CryptoUtils;
import unnamed.FlowConfigurationParser;
import unnamed.LicenseInstance;
import unnamed.ProfileRecord;
import unnamed.TestConfigurations;
import unnamed.UrlMessage;

/** The authentication jobs and the other ways in, through DigipassActivity, behind the configuration check. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationJobsTest {
	static final String PWD = "1234", MIME = "application/vnd.refahotp.notification";
	static final Properties V = new Properties();
	static {
		try {
			V.load(ActivationProcessor.class.getResourceAsStream("vectors.properties"));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The sample configuration for licence activation, with labels and the applications these jobs use; the key cache kept 4 s or off. */
	static void install(boolean region, boolean keyCache) throws Exception {
		try (InputStream in = AuthenticationJobsTest.class.getResourceAsStream("/unnamed/flow-configuration.xml")) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("serial=\"true\"", "serial=\"false\"")
					.replace("<keyCache enabled=\"true\" timeout=\"300\"/>", "<keyCache enabled=\"" + keyCache + "\" timeout=\"4\"/>")
					.replace("timeout=\"30\"", "timeout=\"2\"").replace("index=\"2\"", "index=\"3\"")
					.replace("<message id=\"InternalError\">", "<message id=\"OkButton\">OK</message><message id=\"CancelButton\">Cancel</message>"
							+ "<message id=\"PasswordLabel\">Password</message><message id=\"CodeLabel\">Code</message>"
							+ "<message id=\"DataFieldInvalid\">Field refused</message><message id=\"ChallengeInvalid\">Challenge refused</message><message id=\"AutoLaunchError\">Launch refused</message>"
							+ "<message id=\"AutoLaunchSerialNumberNotFound\">Serial not found</message>"
							+ "<message id=\"GeolocationOutOfRegion\">Outside the region</message><message id=\"InternalError\">")
					.replaceAll("(?s)<applications>.*</applications>", "<applications>"
							+ "<authentication name=\"otp\" launchMode=\"1\" cryptoApplication=\"1\"/>"
							+ "<authentication name=\"cr\" launchMode=\"1\" cryptoApplication=\"2\"/>"
							+ "<authentication name=\"sign\" launchMode=\"1\" cryptoApplication=\"3\"/>"
							+ "<authentication name=\"web\" launchMode=\"1\" cryptoApplication=\"1\"><response url=\"http://127.0.0.1:9/otp?v=%_OTP_%\"/></authentication>"
							+ "<authentication name=\"call\" launchMode=\"1\" cryptoApplication=\"1\"><response url=\"tel:+100;postd=%_OTP_%\"/></authentication>"
							+ "</applications>");
			if (!region) {
				xml = xml.replaceAll("(?s)<region .*?/>", "");
			}
			TestConfigurations.install(FlowConfigurationParser.parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		}
	}

	static ActivityController<DigipassActivity> start(boolean region) throws Exception {
		return start(region, false);
	}

	static ActivityController<DigipassActivity> start(boolean region, boolean keyCache) throws Exception {
		install(region, keyCache);
		ActivityController<DigipassActivity> controller = Robolectric.buildActivity(DigipassActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		Screen.settle(controller.get());
		return controller;
	}

	/** A launch by URI, as another app or a link starts the app. */
	static Activity launch(String uri) throws Exception {
		Activity activity = Robolectric.buildActivity(DigipassActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
		Screen.settle(activity);
		return activity;
	}

	/** An instance activated from the SDK's test vectors; digits pick the activation code (its check digit is found). */
	static LicenseInstance activated(String name, String digits) throws Exception {
		LicenseInstance instance = new LicenseInstance();
		instance.setName(name);
		instance.setSv(CryptoUtils.hexDecode(V.getProperty("staticVector")));
		String key = AbstractKeyManager.getInstance().getKeyForSession(instance);
		for (int d = 0; instance.getDv() == null && d < 10; d++) {
			unnamed.ByteDataResult r = ActivationProcessor.activate(V.getProperty("staticVector"), V.getProperty("serial"), digits + d,
					null, null, PWD, null, false, false, key, null);
			instance.setDv(r.getCode() == 0 ? r.getData() : null);
		}
		StorageManager.getInstance().getStore().addInstance(instance);
		return instance;
	}

	static String serial(LicenseInstance instance) {
		return StorageManager.wrapInstance(instance).getSerialNumber();
	}

	static List<String> click(Activity activity, String text) throws Exception {
		View view = Screen.find(activity, text);
		assertTrue(text + " not in " + Screen.texts(activity), view != null);
		view.performClick();
		return Screen.settle(activity);
	}

	/** Types the values into the screen's inputs, in their order. */
	static void type(Activity activity, String... values) {
		List<EditText> inputs = new ArrayList<>();
		edits(activity.getWindow().getDecorView(), inputs);
		for (int i = 0; i < values.length; i++) {
			inputs.get(i).setText(values[i]);
		}
	}

	private static void edits(View view, List<EditText> found) {
		if (view instanceof EditText && view.isShown()) {
			found.add((EditText) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			edits(((ViewGroup) view).getChildAt(i), found);
		}
	}

	/** Runs an application from home: chooser (when given), inputs, OK; gives the screen's texts. */
	static List<String> run(Activity activity, String application, String chosen, String... inputs) throws Exception {
		click(activity, application);
		if (chosen != null) {
			click(activity, chosen);
		}
		type(activity, inputs);
		return click(activity, "OK");
	}

	static String code(List<String> texts, String pattern) {
		for (String text : texts) {
			if (text.matches(pattern)) {
				return text;
			}
		}
		throw new AssertionError("no code " + pattern + " in " + texts);
	}

	static String opened(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// AppSecurityManager.openUrl opens every URL with a VIEW intent.
		assertEquals(Intent.ACTION_VIEW, intent == null ? Intent.ACTION_VIEW : intent.getAction());
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void otpFromHomeWithTheChooserFirst() throws Exception {
		Activity activity = start(false).get();
		activated("First", "12345678900987654321");
		activated("Second", "11111111112222222222");
		String first = code(run(activity, "otp", "First", PWD), "\\d{6}");
		click(activity, "OK");
		String second = code(run(activity, "otp", "Second", PWD), "\\d{6}");
		assertNotEquals(first, second);
	}

	@Test
	public void theKeyCacheKeepsTheTypedPasswordUntilTheIdleTime() throws Exception {
		Activity activity = start(false, true).get();
		activated("First", "12345678900987654321");
		code(run(activity, "otp", null, PWD), "\\d{6}");
		click(activity, "OK");
		code(click(activity, "otp"), "\\d{6}");
		click(activity, "OK");
		Thread.sleep(4500);
		assertTrue(click(activity, "otp").contains("Password"));
		click(activity, "Cancel");
	}

	@Test
	public void theFingerComesBeforeTheStoredPassword() throws Exception {
		ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		unnamed.FingerprintManager.init(RuntimeEnvironment.getApplication());
		Activity activity = start(false).get();
		LicenseInstance instance = activated("First", "12345678900987654321");
		instance.setBiometricUsed(true);
		BiometricsManager.getInstance().storeValue(serial(instance), PWD);
		assertTrue(click(activity, "otp").stream().noneMatch(text -> text.matches("\\d{6}")));
		sensor.authenticationSucceeds();
		code(Screen.settle(activity), "\\d{6}");
		click(activity, "OK");
		click(activity, "otp");
		sensor.authenticationFails();
		List<String> refused = Screen.settle(activity);
		assertTrue(refused.toString(), refused.contains("Finger not recognised") && refused.stream().noneMatch(text -> text.matches("\\d{6}")));
	}

	@Test
	public void challengeResponseTypedAndAWrongLengthRefused() throws Exception {
		Activity activity = start(false).get();
		activated("First", "12345678900987654321");
		code(run(activity, "cr", null, PWD, "1234"), "\\d{9}");
		click(activity, "OK");
		assertTrue(run(activity, "cr", null, PWD, "123456789").contains("Challenge refused"));
	}

	@Test
	public void signatureOverDataFields() throws Exception {
		Activity activity = start(false).get();
		activated("First", "12345678900987654321");
		String signature = code(run(activity, "sign", null, PWD, "1234", "5678"), "\\d{8}");
		click(activity, "OK");
		assertNotEquals(signature, code(run(activity, "sign", null, PWD, "1234", "5679"), "\\d{8}"));
	}

	@Test
	public void responseUrlOpensWithTheCode() throws Exception {
		Activity activity = start(false).get();
		activated("First", "12345678900987654321");
		run(activity, "web", null, PWD);
		String url = opened(activity);
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:9/otp\\?v=\\d{6}"));
	}

	@Test
	public void deepLinksLaunchAnApplicationOrAnActivationAndRefuseAnUnknownSerial() throws Exception {
		start(false);
		Activity link = launch("refahotp://cr?serialnumber=" + serial(activated("First", "12345678900987654321")) + "&challenge=1234");
		type(link, PWD);
		code(click(link, "OK"), "\\d{9}");
		assertTrue(Screen.texts(launch("refahotp://cr?serialnumber=XYZ0000000&challenge=1234")).contains("Serial not found"));
		// Leaving the app while a link's task runs (held here at the context data, before its error
		// shows): the stop returns at once; a stop that waited for the task would need the rescue.
		ActivityController<DigipassActivity> left = Robolectric.buildActivity(DigipassActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("refahotp://cr?serialnumber=XYZ0000000&challenge=1234")));
		Thread rescue = new Thread(() -> {
			try {
				Thread.sleep(5000);
				left.get().idle = true;
			} catch (InterruptedException e) {
			}
		});
		synchronized (ContextDataManager.class) {
			left.setup();
			rescue.start();
			left.pause().stop();
			assertTrue(rescue.isAlive());
		}
		rescue.interrupt();
		assertTrue(Screen.settle(left.get()).contains("Serial not found"));
		launch("refahotp://OTP?identifier=REG1&authorizationcode=AUTH1");
		assertEquals("REG1", ContextDataManager.get(ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.AUTOLAUNCH));
	}

	@Test
	public void secureChannelSendsTheCodeOrTheCancelOrErrorsToTheCaller() throws Exception {
		start(false);
		String ok = "http://127.0.0.1:8080/callback/", link = "refahotp://app2app_secure_channel?x-success=" + ok
				+ "s%3Fotp%3D%25_OTP_%25&x-error=" + ok + "e&x-cancel=" + ok + "c&secure_message=";
		assertTrue(Screen.texts(launch(link.replace("x-success=" + ok, "x-success=http://127.0.0.1:1/") + "12")).contains("Launch refused"));
		dsAppInstance();
		assertEquals(ok + "e?ErrorCode=5", opened(launch(link + "12")));
		Activity activity = launch(link + ProfileRecord.encode(message(3, 1, new byte[] { 1, 2 })).getText());
		type(activity, PWD);
		click(activity, "OK");
		String url = opened(activity);
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/callback/s\\?otp=\\d{8}"));
		activated("Second", "11111111112222222222");
		activity = launch(link + "12");
		click(activity, "Cancel");
		assertEquals(ok + "c", opened(activity));
	}

	static ProfileRecord message(int kind, int revision, byte[] secret) {
		ProfileRecord p = new ProfileRecord();
		p.kind = (byte) kind;
		p.revision = (byte) revision;
		p.serialNumber = "ABC1234567";
		p.activationCode = "0011223344556677";
		p.secret = CryptoUtils.toHex(secret);
		p.extra = "0000000000000000";
		return p;
	}

	/** An instance activated on a second device, as the SDK's tests make one (licence message, then instance message). */
	static void dsAppInstance() throws Exception {
		LicenseInstance instance = new LicenseInstance();
		byte[] sv = CryptoUtils.hexDecode(V.getProperty("staticVector")), session = CryptoUtils.hexDecode("5A5A5A5A0102030405060708090A0B0C");
		instance.setSv(sv);
		String key = AbstractKeyManager.getInstance().getKeyForSession(instance);
		byte[] sn = CryptoHelper.padAndEncrypt(CryptoHelper.cipher(true, new byte[16], CodeConverter.copyRange(sv, 38, 16), (byte) 1), "ABC1234567".getBytes());
		byte[] secret = new byte[39], auth = new byte[22];
		System.arraycopy(CryptoHelper.cipher(true, sn, session, (byte) 1), 0, secret, 17, 16);
		System.arraycopy(CryptoHelper.cipher(true, session, new byte[16], (byte) 1), 0, secret, 36, 3);
		byte[] dv = DigipassProtocol.activate(fetch(message(0, 0, secret)), V.getProperty("staticVector"), key, (byte) 0, 0).getData();
		ActivationProcessor ap = ActivationMessage.parse(sv, dv);
		auth[0] = 1;
		System.arraycopy(ActivationProcessor.computeValue(ap, ap.specialField, key, false), 0, auth, 1, 4);
		System.arraycopy(CryptoHelper.cipher(true, session, new byte[16], (byte) 1), 0, auth, 6, 16);
		instance.setDv(DigipassProtocol.authenticate(sv, dv, fetch(message(1, 0, auth)), PWD, null, false, key).getData());
		StorageManager.getInstance().getStore().addInstance(instance);
	}

	static ActivationMessage fetch(ProfileRecord record) {
		return ActivationProcessor.fetchSettings(ProfileRecord.encode(record).getText()).getResponse();
	}

	@Test
	public void notificationRestoresItsSessionOrClearsAnInvalidOne() throws Exception {
		ActivityController<DigipassActivity> controller = start(false);
		LicenseInstance instance = activated("First", "12345678900987654321");
		activated("Second", "11111111112222222222");
		controller.newIntent(new Intent().setType(MIME).putExtra(Intent.EXTRA_TEXT, "XX" + serial(instance) + "YYSIGN")).resume();
		Screen.settle(controller.get());
		assertEquals(serial(instance), ContextDataManager.get(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.NOTIFICATION));
		assertEquals(instance, AppContext.getInstance().getCurrentInstance());
		controller.newIntent(new Intent().setType(MIME).putExtra(Intent.EXTRA_TEXT, "XX" + serial(instance) + "YYNOPE")).resume();
		Screen.settle(controller.get());
		assertNull(ContextDataManager.get(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.NOTIFICATION));
	}

	@Test
	public void ivrSettingsFromTheServerGoIntoTelUrls() throws Exception {
		Activity activity = start(false).get();
		activated("First", "12345678900987654321");
		// The second answer has the enabled flag alone: the default separators stay. The third dials
		// a digit 0 before the code.
		String[][] answers = { { "ret", "0", "IVRPOSTD", ",,", "IVRPAUSE", ",", "IVRENABLED", "true" }, { "ret", "0", "IVRENABLED", "true" },
				{ "ret", "0", "IVRPOSTD", ",0,", "IVRPAUSE", ",", "IVRENABLED", "true" } };
		String[] urls = { "tel:\\+100,,\\d{6}", "tel:\\+100,\\d{6}", "tel:\\+100,0,\\d{6}" };
		for (int i = 0; i < answers.length; i++) {
			ActivationServer server = new ActivationServer(0);
			try {
				server.answer(answers[i]);
				UrlMessage request = ((unnamed.ActivationContext) AbstractFlowManager.getActiveKeys().getPolicy().getSteps().get(0)).getSession()
						.getServerSettings().getRequest().getParameters();
				request.setUrl(server.getUrl() + "/ivr");
				AbstractNetworkManager.getInstance().sendRequest(request, AbstractFlowManager.getActiveKeys().getPolicy());
			} finally {
				server.stop();
			}
			run(activity, "call", null, PWD);
			String url = opened(activity);
			assertTrue(url, url.matches(urls[i]));
			click(activity, "OK");
		}
	}

	@Test
	public void geolocationLetsTheOperationOnOnlyInsideTheRegion() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		double[] latitude = { 35.7 };
		Thread gps = new Thread(() -> {
			try {
				while (true) {
					Location fix = new Location(LocationManager.GPS_PROVIDER);
					fix.setLatitude(latitude[0]);
					fix.setLongitude(51.4);
					fix.setAccuracy(10f);
					fix.setTime(System.currentTimeMillis());
					shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
			}
		});
		gps.start();
		try {
			Activity activity = start(true).get();
			String serial = serial(activated("First", "12345678900987654321"));
			assertTrue(click(activity, "otp").contains("Password"));
			latitude[0] = 36.7;
			assertTrue(Screen.texts(launch("refahotp://cr?serialnumber=" + serial + "&challenge=1234")).contains("Outside the region"));
		} finally {
			gps.interrupt();
			gps.join();
		}
	}
}
