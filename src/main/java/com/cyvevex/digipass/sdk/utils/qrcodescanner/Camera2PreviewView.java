/*
 * Camera 2 variant of the camera view, whose constructor registers the surface callback, starts a
 * background HandlerThread and obtains the CameraManager. Package-visible fields (image reader,
 * camera id, device, capture session, background handler) form state shared with the device,
 * session, image and surface callback objects, each of which is built with a reference to this
 * view. Two static helpers take the view as an argument: one chooses a preview size for the
 * surface, and one locks the activity orientation and sets the capture rotation. stopPreview tears
 * things down in a fixed order: it detaches the listener and surface callback, closes the session,
 * stops and joins the thread, closes the reader, and always closes the device last.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * {@link android.view.SurfaceView} for the Camera 2 API.<br>
 * The purpose of this class is to provide an implementation for the
 * {@link android.graphics.ImageFormat#YUV_420_888} decoding.
 */
public final class Camera2PreviewView extends BaseCameraView {

    ImageReader imageReader;
    /**
     * Static, so its value is shared by every instance of the view.
     */
    static boolean configured = false;
    CameraManager cameraManager;
    String cameraId;
    /**
     * Created at field initialization, before the constructor body, so it exists when it is added
     * to the holder.
     */
    private SurfaceHolder.Callback surfaceCallback = new Camera2SurfaceCallback(this);
    private HandlerThread backgroundThread;
    Handler backgroundHandler;
    CameraDevice cameraDevice;
    CameraCaptureSession captureSession;

    static Size choosePreviewSize(Camera2PreviewView preview, SurfaceHolder holder, Size[] choices) {
        Rect surfaceSize = holder.getSurfaceFrame();
        final float surfaceAspectRatio = aspectRatio(surfaceSize.width(), surfaceSize.height());
        List<Size> availableSizes = Arrays.asList(choices);
        // Arrays.asList is backed by choices, so this sort reorders the caller's array in place.
        Collections.sort(availableSizes, new Camera2SizeComparator(preview));
        // The last entry in the comparator's order is the fallback when no size passes the
        // filters.
        Size bestSize = availableSizes.get(availableSizes.size() - 1);
        Size finalSize = null;
        // 1024 is far above any real aspect-ratio difference, so the first qualifying size is
        // always accepted.
        float currentMinimumDifference = 1024.0f;
        float desiredMinimumDifference = 1024.0f;
        for (int i = 0; i < availableSizes.size(); i++) {
            Size currentSize = availableSizes.get(i);
            long currentArea = currentSize.getWidth() * currentSize.getHeight(); // px
            float currentDifference = Math.abs(aspectRatio(currentSize.getWidth(), currentSize.getHeight()) - surfaceAspectRatio);
            // the tolerance grows with the index, so larger sizes are slightly favoured
            if (currentArea >= 320 * 240 && currentSize.getWidth() <= 1280 && currentDifference <= 0.01f * i + currentMinimumDifference) {
                // Example: at index 10 the tolerance is 0.1, so a size differing by 0.15 replaces
                // a best of 0.1 (0.15 <= 0.2).
                currentMinimumDifference = currentDifference;
                bestSize = currentSize;
            }
            if (currentArea >= 320 * 240 && currentSize.getWidth() <= 1280 && currentSize.getWidth() >= 640 && currentDifference <= 0.01f * i + desiredMinimumDifference) {
                desiredMinimumDifference = currentDifference;
                finalSize = currentSize;
            }
        }
        // Prefer the wider size unless its aspect ratio is clearly worse
        if ((finalSize == null) || (currentMinimumDifference + 0.3f) < desiredMinimumDifference) {
            finalSize = bestSize;
        }
        // Never null here, since bestSize is always set from the list; an empty choices array
        // would already have thrown at get(-1).
        return finalSize;
    }

    static void setCaptureOrientation(Camera2PreviewView preview, CaptureRequest.Builder builder) {
        int deviceOrientation = preview.activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientationMode = preview.getOrientationMode();
        try {
            final boolean isLandscape = orientationMode == Configuration.ORIENTATION_LANDSCAPE;
            // With no camera id yet, the activity orientation is left unlocked and the builder is
            // left unchanged.
            if (preview.cameraId != null) {
                // The Integer from the characteristics is auto-unboxed into an int.
                int sensorOrientation = preview.cameraManager.getCameraCharacteristics(preview.cameraId)
                        .get(CameraCharacteristics.SENSOR_ORIENTATION);
                int degrees = 0;
                int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                switch (deviceOrientation) {
                    case Surface.ROTATION_0:
                        activityOrientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        activityOrientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        activityOrientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        activityOrientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                }
                preview.activity.setRequestedOrientation(activityOrientation);
                // Example: sensor 90 with ROTATION_270 gives (90 - 270 + 360) % 360 = 180; adding
                // 360 keeps the value non-negative.
                int jpegOrientation = (sensorOrientation - degrees + 360) % 360;
                builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            }
        } catch (CameraAccessException e) {
            preview.listener.onExceptionThrown(e);
        }
    }

    public Camera2PreviewView(Activity activity) {
        super(activity);
        try {
            getHolder().addCallback(surfaceCallback);
            // The thread must be started before getLooper is called, and the handler built on that
            // looper is where camera work is posted.
            backgroundThread = new HandlerThread("background");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
            cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        } catch (Exception e) {
            listener.onExceptionThrown(e);
        }
    }

    /**
     * These initializers run before the constructor body despite their textual position, so each
     * callback holds this view from the start.
     */
    final CameraDevice.StateCallback deviceCallback = new DeviceStateCallback(this);
    final CameraCaptureSession.StateCallback sessionCallback = new SessionStateCallback(this);
    final ImageReader.OnImageAvailableListener imageListener = new ImageAvailableListener(this);

    @Override
    protected final void stopPreview() {
        // The listener is captured before being cleared, so errors during teardown can still be
        // reported while later callbacks see a null listener.
        final ScanResultListener stopped = listener;
        try {
            listener = null;
            getHolder().setFixedSize(0, 0);
            getHolder().removeCallback(surfaceCallback);
            finished = true;
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            // quitSafely lets already-queued messages finish, and join blocks until the thread
            // ends, so no camera callback runs after this point.
            backgroundThread.quitSafely();
            backgroundThread.join();
            if (imageReader != null) {
                imageReader.close();
            }
        } catch (InterruptedException interrupted) {
            stopped.onExceptionThrown(interrupted);
        } catch (Exception exception) {
            stopped.onExceptionThrown(exception);
        } finally {
            // In the finally block, so the camera device is released even when an earlier teardown
            // step throws.
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }
    }

}
