package com.cyvevex.digipass.mobile.android.views.activities;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity;

/**
 * The scanner as DigipassActivity starts it. Leaving the app while it scans (it stops without finishing) ends the
 * scan with result code 3, on which DigipassActivity leaves the flow as it does when the app itself is left.
 */
public class KillableQRCodeScannerSDKActivity extends QRCodeScannerSDKActivity {

	@Override
	protected void onStop() {
		super.onStop();
		if (!this.isFinishing()) {
			this.setResult(3);
			this.finish();
		}
	}
}
