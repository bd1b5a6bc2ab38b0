package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ActivationException;
import unnamed.XmlProfileManager;

@RunWith(RobolectricTestRunner.class)
public class AbstractFlowManagerTest {

	/** assets/xml/00.xml is an entry "00¨00¨Default¨HEX" whose 128-byte signature is not the vendor's. */
	@Test
	public void entryNotSignedByTheVendorIsRefused() {
		XmlProfileManager.init();
		try {
			AbstractFlowManager.getInstance().initialize();
			fail();
		} catch (ActivationException e) {
			assertEquals(DPMobileApplication.getContext().getString(com.Refah_OTP_v2.R.string.xmlSigningErrorMessage),
					e.getMessage());
			// Refused by the signature check itself, not by a failure on the way to it.
			assertNull(e.getCause());
		}
	}
}
