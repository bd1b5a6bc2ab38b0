/*
 * Stand-in for Samsung's Pass SDK fingerprint class (com.samsung.android.sdk.pass.SpassFingerprint), outside code
 * that is not served on Maven Central. Only the members the app calls: identification runs on Android's own
 * fingerprint service (android.hardware.fingerprint.FingerprintManager) under a plain dialog with a cancel button,
 * and ends with one of Samsung's status codes: 0 matched, 16 failed, 8 cancelled, 4 timed out.
 */
package com.samsung.android.sdk.pass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class SpassFingerprint {
	public interface IdentifyListener {
		void onReady();

		void onStarted();

		void onFinished(int status);
	}

	private final FingerprintManager manager;

	private String title;

	public SpassFingerprint(Context context) {
		manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
	}

	public boolean hasRegisteredFinger() {
		return manager.hasEnrolledFingerprints();
	}

	/** The colour argument is not used by this stand-in. */
	public void setDialogTitle(String title, int colour) {
		this.title = title;
	}

	/** Runs on the UI thread; the listener hears the outcome once. No backup password here. */
	public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
		Identification identification = new Identification(listener);
		identification.dialog = new AlertDialog.Builder(context).setTitle(title)
				.setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
				.setOnCancelListener(identification).create();
		identification.dialog.show();
		manager.authenticate(null, identification.signal, 0, identification, null);
		listener.onReady();
	}

	private static final class Identification extends FingerprintManager.AuthenticationCallback
			implements DialogInterface.OnCancelListener {
		final CancellationSignal signal = new CancellationSignal();
		final IdentifyListener listener;
		AlertDialog dialog;
		private boolean finished;

		Identification(IdentifyListener listener) {
			this.listener = listener;
		}

		private void finish(int status) {
			if (finished) {
				return;
			}
			finished = true;
			signal.cancel();
			dialog.dismiss();
			listener.onFinished(status);
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			finish(0);
		}

		@Override
		public void onAuthenticationFailed() {
			finish(16);
		}

		@Override
		public void onAuthenticationError(int code, CharSequence message) {
			if (code == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
				finish(4);
			} else if (code == FingerprintManager.FINGERPRINT_ERROR_CANCELED
					|| code == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
				finish(8);
			} else {
				finish(16);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			finish(8);
		}
	}
}
