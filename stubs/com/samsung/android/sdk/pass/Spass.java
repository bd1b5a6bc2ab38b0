/*
 * Stand-in for Samsung's Pass SDK entry class (com.samsung.android.sdk.pass.Spass), outside code that is not
 * served on Maven Central. Only the members the app calls; it asks Android's own fingerprint service.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public class Spass {
	private FingerprintManager manager;

	/** Fails when the device has no fingerprint service. */
	public void initialize(Context context) {
		manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		if (manager == null) {
			throw new UnsupportedOperationException("No fingerprint service");
		}
	}

	/** 0: fingerprint identification; 2: an identify dialog whose title can be set. Both need a sensor. */
	public boolean isFeatureEnabled(int type) {
		if (manager == null) {
			throw new IllegalStateException("Spass is not initialized");
		}
		return (type == 0 || type == 2) && manager.isHardwareDetected();
	}
}
