/*
 * Runs the scanner activity under Robolectric with a shadow camera and checks the result it hands
 * back to its caller. startScanner grants or withholds the camera permission and starts the
 * activity. When permission is granted, it also reports a surface to the preview's callbacks.
 * Frames are then pushed through the shadow camera's preview callback. The result can arrive after
 * that call returns, so the tests poll with waitFor before reading it.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.cyvevex.digipass.mobile.android.views.activities.KillableQRCodeScannerSDKActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerSDKActivityTest {

    /**
     * Size of the fake preview frames: 640 by 480 pixels.
     */
    private static final int W = 640, H = 480;

    private ActivityController<KillableQRCodeScannerSDKActivity> controller;
    private Camera1PreviewView preview;

    /** Starts the scanner as DigipassActivity does (scan type "QR or Cronto") and sets up its camera surface. */
    private Activity startScanner(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature and one camera info entry are registered so that the activity finds a
        // camera to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Code type 3 is the scan type that DigipassActivity asks for.
        Intent intent = new Intent(app, KillableQRCodeScannerSDKActivity.class).putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, 3);
        controller = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, intent);
        if (!granted) {
            // Without permission only create runs. The test reads the error result straight after
            // it, so the activity must set that result during creation.
            return controller.create().get();
        }
        Activity activity = controller.setup().get();
        // The preview is taken as the first child of the content view's first child, so this
        // depends on the scanner's layout order.
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        preview = (Camera1PreviewView) container.getChildAt(0);
        // Robolectric's surface holder has no frame, so the surface is reported through one that has.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, H, W) : null);
        // Calls surfaceCreated with the proxy on every callback the preview registered on its fake
        // holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** An NV21 preview frame, white, with the QR code of the text at (150, 100) when a text is given. */
    private static byte[] frame(String text) throws Exception {
        // NV21 stores W*H luma bytes followed by W*H/2 interleaved chroma bytes, which is
        // 640*480*3/2 = 460800 bytes. Filling every byte with 0xFF makes the luma white.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 280, 280);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        // Only the luma plane is written, at row 100+y and column 150+x. The
                        // 280-pixel code covers columns 150-429 and rows 100-379, inside the
                        // 640x480 frame.
                        nv21[(100 + y) * W + 150 + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about 5 s. On timeout it returns quietly and
        // leaves the assertions that follow to report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void previewFrameWithQrCodeIsReturnedWithItsCodeType() throws Exception {
        Activity activity = startScanner(true);
        shadowOf(preview.camera).invokePreviewCallback(frame("ACT-1234-5678"));
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("ACT-1234-5678", result.getStringExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT));
        assertEquals(QRCodeScannerSDKConstants.QR_CODE, result.getIntExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, -1));
    }

    @Test
    public void frameWithoutCodeReturnsNothingAndHandsTheBufferBack() throws Exception {
        Activity activity = startScanner(true);
        ShadowCamera camera = shadowOf(preview.camera);
        camera.invokePreviewCallback(frame(null));
        // Two added buffers are expected. One is added before the frame, and the second is the
        // preview buffer handed back after the frame without a code.
        waitFor(() -> camera.getAddedCallbackBuffers().size() == 2);

        assertEquals(2, camera.getAddedCallbackBuffers().size());
        assertSame(preview.previewBuffer, camera.getAddedCallbackBuffers().get(1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutCameraPermissionTheScannerReturnsItsError() {
        Activity activity = startScanner(false);

        assertEquals(QRCodeScannerSDKConstants.RESULT_ERROR, shadowOf(activity).getResultCode());
        QRCodeScannerSDKException error = (QRCodeScannerSDKException) shadowOf(activity).getResultIntent()
                .getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION);
        assertEquals(-4503, error.getErrorCode());
    }

    @Test
    public void leavingTheAppWhileScanningReturnsCode3() {
        Activity activity = startScanner(true);
        controller.pause().stop();

        // Pausing and then stopping the scanner must leave result code 3.
        assertEquals(3, shadowOf(activity).getResultCode());
    }
}
