/*
 * When the preview surface is created, configures the camera held by the Camera1PreviewView and
 * starts its preview. It picks a preview size whose aspect ratio is close to the surface's, sets
 * NV21 format and a focus mode, and locks the activity to its current orientation while rotating
 * the camera display to match. It then allocates the preview's NV21 and RGB buffers, registers the
 * NV21 buffer with the camera and starts preview plus one autofocus pass. The camera must already
 * be open on the preview, because it is used with no null check; any exception is passed to the
 * preview's listener.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Collections;
import java.util.List;

/**
 * {@link SurfaceHolder.Callback} implementation used in the {@link Camera1PreviewView} class. <br>
 * {@link SurfaceHolder.Callback#surfaceCreated(SurfaceHolder)} is the only callback used
 * here and contains the camera configuration.
 */
final class Camera1SurfaceCallback implements SurfaceHolder.Callback {

    private Camera1PreviewView preview;

    Camera1SurfaceCallback(Camera1PreviewView preview) {
        this.preview = preview;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            Rect surfaceSize = holder.getSurfaceFrame();
            final float SURFACE_ASPECT_RATIO = BaseCameraView.aspectRatio(surfaceSize.width(), surfaceSize.height());

            // camera setup
            List<Camera.Size> availableSizes = preview.camera.getParameters().getSupportedPreviewSizes();
            // Sorted by ascending area, so with the `<=` tests below a later, larger size wins any
            // tie in aspect-ratio difference.
            Collections.sort(availableSizes, new PreviewSizeComparator(preview));
            // The largest size is the fallback when no size passes the 320x240 and 1280-px-width
            // filters.
            Camera.Size bestSize = availableSizes.get(availableSizes.size() - 1);
            Camera.Size finalSize = null;
            // Starting at Float.MAX_VALUE makes the first size that passes the filter always win.
            float currentMinimumDifference = Float.MAX_VALUE;
            float desiredMinimumDifference = Float.MAX_VALUE;
            for (int i = 0; i < availableSizes.size(); i++) {
                Camera.Size currentSize = availableSizes.get(i);
                int currentArea = currentSize.width * currentSize.height; // px
                float currentAspectRatio = BaseCameraView.aspectRatio(currentSize.width, currentSize.height);
                float currentDifference = Math.abs(currentAspectRatio - SURFACE_ASPECT_RATIO);
                // Example: a 1920x1080 surface has ratio 1.778; 640x480 (1.333) differs by 0.444
                // and 1280x720 (1.778) by 0, so 1280x720 ends up in both bestSize and finalSize.
                if (currentArea >= 320 * 240 && currentSize.width <= 1280 && currentDifference <= currentMinimumDifference) {

                    // closest aspect ratio among sizes of at least 320x240 and at most 1280 px wide
                    currentMinimumDifference = currentDifference;
                    bestSize = currentSize;
                }
                if (currentArea >= 320 * 240 && currentSize.width <= 1280 && currentSize.width >= 640 && currentDifference <= desiredMinimumDifference) {

                    // same, but at least 640 px wide
                    desiredMinimumDifference = currentDifference;
                    finalSize = currentSize;
                }
            }

            // Prefer the wider size unless its aspect ratio is clearly worse
            if ((finalSize == null) || (currentMinimumDifference + 0.3f) < desiredMinimumDifference) {
                // Example: bestSize differs by 0.0 and the at-least-640-wide size by 0.4; 0.0 +
                // 0.3 < 0.4, so bestSize is used.
                finalSize = bestSize;
            }
            int previewWidth = finalSize.width;
            int previewHeight = finalSize.height;
            // Set the camera preview parameters
            Camera.Parameters parameters = preview.camera.getParameters();
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Set focus mode to macro, auto mode or fixed mode, according to the availability
            List<String> supportedFocusModes = preview.camera.getParameters().getSupportedFocusModes();
            // autoFocusSupported is recorded on the preview so later code knows whether an
            // autofocus call may be made; only macro and auto count as focusable.
            String initialFocusMode = null;
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                initialFocusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                preview.autoFocusSupported = true;
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                initialFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                preview.autoFocusSupported = true;
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                initialFocusMode = Camera.Parameters.FOCUS_MODE_FIXED;
                preview.autoFocusSupported = false;
            } else {
                // take the first option
                initialFocusMode = supportedFocusModes.get(0);
                preview.autoFocusSupported = false;
            }
            parameters.setFocusMode(initialFocusMode);

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // The sensor mount angle is read from camera index 0.
            Camera.getCameraInfo(0, cameraInfo);
            int deviceOrientation = preview.activity.getWindowManager().getDefaultDisplay().getRotation(); //the rotation of the display
            // True when the display's rotation-0 orientation is landscape, which changes how each
            // rotation maps to a requested screen orientation.
            final boolean IS_LANDSCAPE = preview.getOrientationMode() == Configuration.ORIENTATION_LANDSCAPE;
            int degrees = 0;
            // Portrait is kept if the rotation matches no case.
            int activity_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            // Each case requests the orientation the screen is in now, so the size and rotation
            // chosen here stay valid.
            switch (deviceOrientation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    activity_orientation = IS_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    activity_orientation = IS_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    activity_orientation = IS_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    activity_orientation = IS_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
            preview.activity.setRequestedOrientation(activity_orientation);
            // Adding 360 keeps the value non-negative before the modulo; sensor 90 with ROTATION_0
            // gives 90, and with ROTATION_90 gives 0.
            preview.camera.setDisplayOrientation(
                    (cameraInfo.orientation - degrees + 360) % 360
            );

            // Parameters are applied before the preview display is attached and before preview
            // starts.
            preview.camera.setParameters(parameters);
            preview.camera.setPreviewDisplay(holder);

            // Initialize the working space in memory (according to the camera resolution)
            preview.previewBuffer = new byte[(int) (previewWidth * previewHeight * 1.5f)];
            // NV21 uses 1.5 bytes per pixel (full Y plane plus half-resolution interleaved V/U)
            // and RGB uses 3; 1280x720 gives 1,382,400 and 2,764,800 bytes.
            preview.rgbBuffer = new byte[(int) (previewWidth * previewHeight * 3f)]; // RGB: look at convertNv21ToRgb for more information
            // Set the buffer
            preview.camera.addCallbackBuffer(preview.previewBuffer);
            // Start the preview
            preview.camera.startPreview();

            // Set initial auto focus, if supported
            if (preview.autoFocusSupported && preview.camera != null) {
                // Starts a single autofocus cycle whose result goes to an AutoFocusListener bound
                // to the preview.
                preview.camera.autoFocus(new AutoFocusListener(preview));
            }

        } catch (Exception e) {
            preview.listener.onExceptionThrown(e);
        }
    }

    /**
     * No-op: surface teardown does not stop the camera here.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * No-op: size or format changes do not reconfigure the camera.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

}
