package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

/**
 * {@link android.view.SurfaceView} for {@link Camera} API 1.<br>
 * This class is in charge of creating the camera's preview and of listening to its output data.<br>
 *
 * @note This class is used below API level 23 and on devices without full Camera 2 support.
 */
public final class Camera1PreviewView extends BaseCameraView {

    private final SurfaceHolder.Callback surfaceCallback = new Camera1SurfaceCallback(this);
    private final Camera.PreviewCallback previewCallback = new PreviewFrameCallback(this);

    Camera camera;
    byte[] previewBuffer;
    byte[] rgbBuffer;
    boolean autoFocusSupported;

    public Camera1PreviewView(Activity activity) {
        super(activity);
        // Opens the first back-facing camera. A failure here propagates to the activity's
        // onResume, which reports it.
        camera = Camera.open();
        // In buffer mode, frames arrive only into buffers handed back through addCallbackBuffer.
        camera.setPreviewCallbackWithBuffer(previewCallback);
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected final synchronized void stopPreview() {
        if (camera != null) {
            finished = true;
            if (autoFocusSupported) {
                camera.cancelAutoFocus();
            }
            camera.stopPreview();
            camera.setPreviewCallback(null);
            getHolder().removeCallback(surfaceCallback);
            camera.release();
            camera = null;
            previewBuffer = null;
            rgbBuffer = null;
        }
    }

}
