/*
 * Sends the sample configuration's server request through AbstractNetworkManager to a local
 * ActivationServer. It checks both what the server received and what the manager makes of each
 * answer. setUp installs the configuration, an Activity for the application context, and a current
 * licence instance built from the SDK's test vectors, because the request's placeholders are
 * filled from that instance and from AppContext. Each test sets the server's answer before
 * sending, and the server records each request it receives.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import com.cyvevex.digipass.sdk.obfuscated.ActivationProcessor;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ActivationServer;
import unnamed.ActivationContext;
import unnamed.ActivationException;
import unnamed.ActivationMessage;
import unnamed.CryptoUtils;
import unnamed.FlowConfiguration;
import unnamed.LicenseInstance;
import unnamed.MessageBundle;
import unnamed.TestConfigurations;
import unnamed.UrlMessage;

/** sendRequest against the stand-in activation server, with the sample configuration installed. */
@RunWith(RobolectricTestRunner.class)
public class AbstractNetworkManagerTest {
	private ActivationServer server;
	private FlowConfiguration config;

	@Before
	public void setUp() throws Exception {
		server = new ActivationServer(0);
		config = TestConfigurations.install(TestConfigurations.sample());
		DPMobileApplication.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// The current instance: the SDK's sample static vector (serial ABC1234567) and its dynamic vector.
		Properties vectors = new Properties();
		vectors.load(ActivationProcessor.class.getResourceAsStream("vectors.properties"));
		LicenseInstance instance = new LicenseInstance();
		instance.setSv(CryptoUtils.hexDecode(vectors.getProperty("staticVector")));
		// The dynamic vector comes from parsing the static vector and encoding the result.
		instance.setDv(ActivationMessage.encode(ActivationMessage.parse(instance.getSv())));
		instance.setUserIdentifier("user7");
		AppContext.getInstance().setCurrentInstance(instance);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MessageBundle messages() {
		// The first policy step is cast to ActivationContext, so the sample must start with one.
		return ((ActivationContext) config.getPolicy().getSteps().get(0)).getMessages();
	}

	/** The sample's server request pointed at the stand-in, with a query and body of placeholders. */
	private UrlMessage request() {
		UrlMessage request = ((ActivationContext) config.getPolicy().getSteps().get(0)).getSession().getServerSettings()
				.getRequest().getParameters();
		// OTP, TransactionField8 and Challenge have no value in this setup, so they are expected
		// to be sent empty.
		request.setUrl(server.getUrl() + "/activate?v=%_Version_%&sn=%_SerialNumber_%&uid=%_UserIdentifier_%&otp=%_OTP_%&tf=%_TransactionField8_%");
		request.setBody("dev=%_DeviceIdentifier_%;root=%_RootingStatus_%;pf=%_PlatformName_%;ch=%_Challenge_%");
		return request;
	}

	private ActivationException failure(UrlMessage request) {
		try {
			AbstractNetworkManager.getInstance().sendRequest(request, messages());
		} catch (ActivationException e) {
			return e;
		}
		throw new AssertionError("no ActivationException");
	}

	@Test
	public void fillsTheRequestAndReadsTheAnswer() throws Exception {
		// Sets the server time one hour ahead of the local clock, so the offset kept by AppContext
		// and the store must come out as 3600 s, within 2 s.
		long serverTime = System.currentTimeMillis() / 1000 + 3600;
		server.answer("ret", "0", "time", String.valueOf(serverTime), "data", "XFAD123", "CHALLENGE", "42");
		Hashtable table = AbstractNetworkManager.getInstance().sendRequest(request(), messages());

		ActivationServer.Received got = server.received.get(0);
		assertEquals("/activate", got.path);
		assertEquals("v=2.0&sn=ABC1234567&uid=user7&otp=&tf=", got.query);
		assertEquals("RootDetector finds the test host clean", 1, AppContext.getInstance().getRootingStatus());
		assertEquals("dev=" + AbstractDeviceIdentifierManager.getInstance().getIdentifier() + ";root=false;pf="
				+ AppContext.getInstance().getPlatformName() + ";ch=", got.body);

		// ret is read back as RETCODE, data as XFAD, and CHALLENGE under its own name.
		assertEquals("0 XFAD123 42", table.get("RETCODE") + " " + table.get("XFAD") + " " + table.get("CHALLENGE"));
		assertEquals(3600, AppContext.getInstance().getServerTime(), 2);
		assertEquals(3600, StorageManager.getInstance().getStore().getTimestamp(false), 2);

		// The same answer sent as XML must give an equal table.
		server.answerXml("ret", "0", "time", String.valueOf(serverTime), "data", "XFAD123", "CHALLENGE", "42");
		assertEquals(table, AbstractNetworkManager.getInstance().sendRequest(request(), messages()));
	}

	@Test
	public void errorsCarryTheServerOrCatalogMessage() {
		// A ret other than 0 is an InternalValidationError that carries the server's msg. Without
		// msg, the message becomes "Server error 7".
		server.answer("ret", "7", "msg", "Blocked");
		ActivationException e = failure(request());
		assertEquals("InternalValidationError Blocked", e.getErrorCode() + " " + e.getMessage());

		server.answer("ret", "7");
		assertEquals("Server error 7", failure(request()).getMessage());

		// A time value that is not a number fails as CouldNotInitializeServerTime.
		server.answer("ret", "0", "time", "soon");
		assertEquals("CouldNotInitializeServerTime", failure(request()).getErrorCode());

		server.answerStatus(500);
		e = failure(request());
		assertEquals("HttpError HTTP error 500", e.getErrorCode() + " " + e.getMessage());

		// Once the server is stopped, the request fails as NetworkNotReachable.
		server.stop();
		assertEquals("NetworkNotReachable", failure(request()).getErrorCode());
	}
}
