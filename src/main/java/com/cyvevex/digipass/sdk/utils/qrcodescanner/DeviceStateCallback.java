package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraDevice;
import android.os.Build;

import java.util.Arrays;

/**
 * Camera state callback of {@link Camera2PreviewView}: an opened camera gets a capture session on the preview
 * surface and the image reader's surface; a lost camera is closed.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class DeviceStateCallback extends CameraDevice.StateCallback {

    private final Camera2PreviewView preview;

    DeviceStateCallback(Camera2PreviewView preview) {
        this.preview = preview;
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        preview.cameraDevice = camera;
        try {
            camera.createCaptureSession(Arrays.asList(preview.getHolder().getSurface(), preview.imageReader.getSurface()),
                    preview.sessionCallback, preview.backgroundHandler);
        } catch (Exception e) {
            preview.listener.onExceptionThrown(e);
        }
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
        camera.close();
        preview.cameraDevice = null;
    }

    @Override
    public final void onError(CameraDevice camera, int error) {
        camera.close();
        preview.cameraDevice = null;
    }
}
