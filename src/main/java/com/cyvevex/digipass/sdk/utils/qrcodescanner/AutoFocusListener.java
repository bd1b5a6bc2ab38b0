package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

/**
 * Auto-focus callback of {@link Camera1PreviewView}: each completed focus schedules an {@link AutoFocusRetryTask},
 * which focuses again until the preview has finished.
 */
final class AutoFocusListener implements Camera.AutoFocusCallback {

    private static final long RETRY_DELAY_MS = 1500;

    final Camera1PreviewView preview;

    AutoFocusListener(Camera1PreviewView preview) {
        this.preview = preview;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        preview.postDelayed(new AutoFocusRetryTask(this), RETRY_DELAY_MS);
    }
}
