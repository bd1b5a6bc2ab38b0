/*
 * Reacts to the outcome of configuring the preview view's camera capture session. On success it
 * stores the session on the view and builds a preview request aimed at both the view's surface and
 * its image reader. It sets continuous auto-focus and the capture orientation, then starts the
 * request repeating on the view's background handler. An exception while building or starting the
 * request, or a failed configuration, reaches the view's result listener through
 * onExceptionThrown.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

/**
 * Session state callback of {@link Camera2PreviewView}: a configured session starts the repeating preview request
 * that feeds both the screen and the image reader, with continuous auto-focus.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class SessionStateCallback extends CameraCaptureSession.StateCallback {

    private final Camera2PreviewView preview;

    SessionStateCallback(Camera2PreviewView preview) {
        this.preview = preview;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        // The camera may have been closed while the session was being configured; with no device
        // there is nothing to build a request from, so the session is not stored and the static
        // configured flag is left as it was.
        if (preview.cameraDevice == null) {
            return;
        }
        preview.captureSession = session;
        try {
            CaptureRequest.Builder builder = preview.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(preview.getHolder().getSurface());
            builder.addTarget(preview.imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            Camera2PreviewView.setCaptureOrientation(preview, builder);
            session.setRepeatingRequest(builder.build(), null, preview.backgroundHandler);
            // This is set only after setRepeatingRequest returns, so a request that throws never
            // marks the preview as configured.
            Camera2PreviewView.configured = true;
        } catch (Exception e) {
            preview.listener.onExceptionThrown(e);
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        preview.listener.onExceptionThrown(new IllegalStateException("Camera capture session configuration failed"));
    }
}
