/*
 * When the surface is created, walks the camera ids in order and sets up only the first
 * back-facing camera. It records that camera's id and fixes the surface to a size chosen from its
 * YUV_420_888 outputs. It then creates a reader of that size that feeds the image listener on the
 * background handler, and opens the camera. Any exception goes to the preview's listener; with no
 * back camera nothing happens.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.util.Size;
import android.view.SurfaceHolder;

/**
 * {@link SurfaceHolder.Callback} of {@link Camera2PreviewView}. Once the surface exists it picks the back camera
 * and a preview size, creates the {@link ImageReader} that receives the YUV frames and opens the camera; the
 * session follows in {@link DeviceStateCallback}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class Camera2SurfaceCallback implements SurfaceHolder.Callback {

    private final Camera2PreviewView preview;

    Camera2SurfaceCallback(Camera2PreviewView preview) {
        this.preview = preview;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            for (String id : preview.cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = preview.cameraManager.getCameraCharacteristics(id);
                // Front and external cameras are skipped.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                preview.cameraId = id;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size size = Camera2PreviewView.choosePreviewSize(preview, holder, map.getOutputSizes(ImageFormat.YUV_420_888));
                holder.setFixedSize(size.getWidth(), size.getHeight());
                // A maximum of 2 images lets acquireLatestImage in the frame listener drop an
                // older frame for the newest.
                preview.imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
                preview.imageReader.setOnImageAvailableListener(preview.imageListener, preview.backgroundHandler);
                // onOpened in deviceCallback builds the session from imageReader's surface, so the
                // reader must exist before this call.
                preview.cameraManager.openCamera(id, preview.deviceCallback, preview.backgroundHandler);
                // Leaving here ensures that at most one camera is opened.
                return;
            }
        } catch (Exception e) {
            preview.listener.onExceptionThrown(e);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
