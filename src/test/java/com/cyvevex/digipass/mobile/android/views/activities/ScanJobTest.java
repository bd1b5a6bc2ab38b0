/*
 * Drives DigipassActivity from its home screen into the scan step under a sample configuration
 * that is edited in memory. It then feeds the scanner's result back the way Robolectric delivers a
 * result from a started activity. A successful result must end up as an input value and in the
 * context data, and it must move the flow to the password state. A later error result that carries
 * the scanner's exception must show the message that the edited configuration added.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import unnamed.FlowConfigurationParser;
import unnamed.TestConfigurations;

/** The scan step of licence activation (state 33): DigipassActivity starts the scanner and takes its result as input 12. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

	@Test
	public void scanResultDrivesTheFlowAndAPermissionErrorIsShown() throws Exception {
		// The sample XML is edited as text before it is parsed. Each serial="true" becomes false.
		// Every self-closing region element is removed by a lazy, dot-all match. A
		// CameraPermissionRequired message is inserted just before InternalError, so that the
		// error screen has a known text to look for.
		String xml = new String(ScanJobTest.class.getResourceAsStream("/unnamed/flow-configuration.xml").readAllBytes(),
				StandardCharsets.UTF_8).replace("serial=\"true\"", "serial=\"false\"").replaceAll("(?s)<region .*?/>", "")
				.replace("<message id=\"InternalError\">", "<message id=\"CameraPermissionRequired\">Allow the camera</message><message id=\"InternalError\">");
		TestConfigurations.install(FlowConfigurationParser.parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Screen.settle(activity);
		Screen.find(activity, "OTP").performClick();
		Screen.settle(activity);

		// Clicking OTP must have started the scanner for a result. The intent must name the
		// killable scanner activity and ask for code type 1.
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(KillableQRCodeScannerSDKActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(1, scan.intent.getIntExtra("extra_code_type", 0));
		String image = "REGISTRATIONID=reg1;AUTHORIZATIONCODE=auth1";
		// The result is given for the same intent that was started, so the shadow routes it to the
		// request code that the activity itself used.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("output_result", image).putExtra("output_code_type", 1));
		Screen.settle(activity);
		assertEquals(image, activity.getInputValue(12));
		assertEquals("reg1", ContextDataManager.get(ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER));
		assertEquals("the password the image lacks is asked", 32, activity.getState());

		// The same scan intent is reused. This time result code 2 carries a
		// QRCodeScannerSDKException in the output_exception extra instead of a text.
		shadowOf(activity).receiveResult(scan.intent, 2, new Intent().putExtra("output_exception", new QRCodeScannerSDKException(-4503)));
		// Settling returns the final texts, and these must include the permission message inserted
		// into the configuration above.
		assertTrue(Screen.texts(activity).toString(), Screen.settle(activity).contains("Allow the camera"));
	}
}
