package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FlowConfigurationParserTest {

	private static FlowConfiguration parse(String xml) throws ActivationException {
		return FlowConfigurationParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void sampleGettersReturnTheSampleValues() throws Exception {
		FlowConfiguration c = TestConfigurations.sample();
		assertEquals("0102030405", c.getSerialSource().getSerial());
		FlowConfiguration.AppSettings s = c.getSettings();
		assertTrue(s.isCloseOnExit() && s.isStorageRequired());
		assertEquals("OTP", s.getLastInstanceName());
		assertTrue(s.getKeyCacheSettings().isEnabled());
		assertEquals(300, s.getKeyCacheSettings().getTimeout());
		assertEquals("http://127.0.0.1:8080/callback/", s.getAllowedCallbackPrefixes().get(0).getUrl());
		assertEquals("Internal error %_ErrorCode_%", s.getMessage("InternalError").getText());
		FlowConfiguration.ResponseFields f = c.getNetworkSettings().getResponseFields();
		assertEquals("msg ret time data", f.getMessageField() + " " + f.getReturnCodeField() + " "
				+ f.getServerTimeField() + " " + f.getXfadField());
		assertTrue(c.getSession().isConnected());
		assertEquals("SIGN", ((SessionAction) c.getSession().getActions().get(0)).getActionId());
		assertEquals(2, c.getStoreTemplates().getTemplates().size());
		assertEquals(1, c.getStoreTemplates().getDefaultTemplateId());
		assertTrue(c.getLicenseFile().getInstanceDescriptors().get(0) instanceof InstanceDescriptor);
		GeolocationRequest g = c.getGeolocationRequest();
		assertEquals(30, g.getTimeout());
		assertEquals(100, g.getAccuracy());
		LocationRegion r = (LocationRegion) g.getRegions().get(0);
		assertEquals("35.7 51.4 500.0 Office", r.getLatitude() + " " + r.getLongitude() + " " + r.getRadius() + " " + r.getLabel());

		ActivationPolicy p = c.getPolicy();
		assertEquals("A1B2", p.getStaticData());
		assertTrue(p.isSerialActivation() && p.isOnlineActivation() && p.isUserIdentifierRequired() && p.allowsUserId()
				&& p.allowsChallenge() && p.allowsReplace() && p.isDemandIdRequired());
		assertEquals("Locating", p.getMessage("GeolocationWaitMessage").getText());
		assertTrue(p.getOptions().size() == 1 && p.getItems().get(0) instanceof ActivationItem);
		assertEquals("http://127.0.0.1:8080/help", ((ActivationOption) p.getOptions().get(0)).getTarget().getUrl());

		ActivationContext step = (ActivationContext) p.getSteps().get(0);
		assertEquals("OTP", step.getName());
		assertTrue(step.isEnabled());
		MessageBundle m = step.getMessages();
		assertTrue(m.isAvailable() && m.isPasswordRequired() && m.isPasswordStrict() && m.isOnlineActivation()
				&& m.getSettings().isEnabled());
		assertTrue(m.getFields().isIdentifierRequired() && m.getFields().isAuthorizationCodeRequired()
				&& m.getFields().isAuthorizationCodeStrict());
		assertEquals(1, m.getFields().getMode());
		assertEquals("Fetching licence", m.getMessage("GetLicenseActivationWaitMessage").getText());
		assertEquals("Enter the identifier", m.getErrorMessage("IdentifierEmpty").getText());
		assertEquals("Bank", step.getInstanceContext().getName());
		assertTrue(step.getInstanceContext().isDsAppInstance());
		assertEquals("Touch the sensor", step.getInstanceContext().getMessage("BiometricDescriptionMessage").getText());

		ActivationSession session = step.getSession();
		assertEquals(2, session.getIndex());
		assertTrue(session.isOnline() && session.usesDerivationCode());
		assertEquals("Contacting server", session.getMessage("OnlineServerActivationWaitMessage").getText());
		assertTrue(session.getServerSettings().isAutomatic() && session.getServerSettings().isRemoveUnconfirmed());
		UrlMessage request = session.getServerSettings().getRequest().getParameters();
		assertEquals("http://127.0.0.1:8080/activate?otp=%_OTP_%", request.getUrl());
		assertEquals("http://127.0.0.1:8081/activate", request.getAlternateUrl());
		assertEquals("POST", request.getMethod());
		assertEquals("challenge=%_Challenge_%", request.getBody());
		assertTrue(request.isXml());
		// Callers fill the template in place: the next caller still gets the placeholders.
		request.setUrl("filled");
		assertEquals("http://127.0.0.1:8080/activate?otp=%_OTP_%",
				session.getServerSettings().getRequest().getParameters().getUrl());

		InstanceContext instance = (InstanceContext) c.getApplicationConfig().getApplications().get(0);
		assertEquals("Bank", instance.getName());
		assertFalse(instance.isDsAppInstance());
		AuthenticationContext auth = (AuthenticationContext) c.getApplicationConfig().getApplications().get(1);
		assertEquals("login", auth.getName());
		assertEquals(1, auth.getLaunchMode());
		assertTrue(auth.hasCryptoApplication());
		assertEquals(3, auth.getCryptoApplicationIndex());
		assertFalse(auth.getResponseConfig().isResponseDisabled());
		assertEquals("tel:+100;postd=%_OTP_%", auth.getResponseConfig().getResponseMessage().getUrl());
		assertEquals("http://127.0.0.1:8080/otp?v=%_OTP_%", auth.getResponseConfig().getResponseMessage().getAlternateUrl());
		UrlResponseContext urlResponse = (UrlResponseContext) c.getApplicationConfig().getApplications().get(2);
		assertTrue(urlResponse.getResponseConfig().isResponseDisabled());
	}

	@Test
	public void missingPartsGetDefaults() throws Exception {
		FlowConfiguration c = parse("<flowConfiguration><authentication/></flowConfiguration>");
		assertNull(c.getSerialSource().getSerial());
		assertEquals("", c.getSettings().getLastInstanceName());
		assertEquals("", c.getSettings().getMessage("AutoLaunchError").getText());
		assertEquals("RETCODE", c.getNetworkSettings().getResponseFields().getReturnCodeField());
		assertTrue(c.getPolicy().getSteps().isEmpty() && c.getApplicationConfig().getApplications().isEmpty());
	}

	@Test
	public void malformedDocumentThrowsActivationException() {
		for (String xml : new String[] { "<flowConfiguration><settings>",
				"<flowConfiguration><settings><keyCache timeout=\"x\"/></settings></flowConfiguration>" }) {
			try {
				parse(xml);
				fail(xml);
			} catch (ActivationException e) {
				assertEquals("InternalError", e.getErrorCode());
			}
		}
	}
}
