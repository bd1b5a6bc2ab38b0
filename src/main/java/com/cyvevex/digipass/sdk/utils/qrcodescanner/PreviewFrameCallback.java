package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

/**
 * Preview callback of {@link Camera1PreviewView}: each frame is decoded by a {@link FrameDecodeTask} on a
 * background thread. The camera has one callback buffer, so one frame is in flight until the task hands it back.
 */
final class PreviewFrameCallback implements Camera.PreviewCallback {

    final Camera1PreviewView preview;

    PreviewFrameCallback(Camera1PreviewView preview) {
        this.preview = preview;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        new Thread(new FrameDecodeTask(this, camera, data)).start();
    }
}
