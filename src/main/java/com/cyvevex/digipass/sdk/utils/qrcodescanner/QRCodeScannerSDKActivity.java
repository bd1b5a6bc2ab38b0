/*
 * Runs one scan and hands its outcome back to the caller through setResult. onCreate checks camera
 * permission, camera hardware and decoder availability and builds an empty container. Each
 * onResume creates a fresh preview view and registers itself as its listener: Camera 2 on API 23+
 * with a full-level back camera, Camera 1 otherwise. onPause stops and drops that view. Results
 * and errors come back through the ScanResultListener methods, which set RESULT_OK or RESULT_ERROR
 * and finish; the back key gives RESULT_CANCELED.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * QR Code Scanner SDK activity class. <br>
 * This activity shows one of {@link Camera1PreviewView} or {@link Camera2PreviewView} and acts as a manager for the
 * following operations:
 * <ul>
 * <li>Check permissions</li>
 * <li>Load native library</li>
 * <li>Camera API selection</li>
 * <li>Start/stop camera capture and preview</li>
 * <li>Handle scanning results</li>
 * <li>Communicate the output data to the original caller</li>
 * </ul>
 */
public class QRCodeScannerSDKActivity extends Activity implements ScanResultListener {

    /**
     * When false, onCreate fails with code -4504.
     */
    private static boolean libraryLoaded;

    static {
        try {
            // The native QRCronto library is replaced by the Java QRCodeScannerSDKJNIWrapper, so
            // there is no library to load and the decoder is always present.
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ignored) {
            libraryLoaded = false;
        }
    }

    private BaseCameraView preview;
    private FrameLayout container;
    private boolean vibrateEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // The runtime check applies only when both the app's target SDK and the device are at
            // API 23 or above; the manifest declaration is checked next in every case.
            if (getPackageManager().getApplicationInfo(getPackageName(), 0).targetSdkVersion >= android.os.Build.VERSION_CODES.M) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    boolean permissionGranted = (checkSelfPermission(Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED);
                    if(!permissionGranted) {
                        throw new QRCodeScannerSDKException(-4503);
                    }
                }
            }

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw new QRCodeScannerSDKException(-4502);
            } else {
                // GET_PERMISSIONS fills requestedPermissions from the manifest, and the array is
                // null when none are declared, hence the null check.
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                boolean found = false;
                if (info.requestedPermissions != null) {
                    for (String perm : info.requestedPermissions) {
                        if (perm.equals(Manifest.permission.CAMERA)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    throw new QRCodeScannerSDKException(-4503);
                }

                if (!libraryLoaded) {
                    throw new QRCodeScannerSDKException(-4504);
                }
                // Keep the screen on while scanning
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                container = new FrameLayout(this);
                setContentView(container);
            }
        } catch (Throwable e) {
            // Every setup failure ends the activity with RESULT_ERROR through onExceptionThrown.
            onExceptionThrown(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {

            // Defaults to QR_CODE when the caller sets no type; the value goes to the view
            // unchanged as its bit mask.
            int operatingMode = getIntent().getIntExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.QR_CODE);

            vibrateEnabled = getIntent().getBooleanExtra(QRCodeScannerSDKConstants.EXTRA_VIBRATE, true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                preview = isCamera2Supported() ? new Camera2PreviewView(this) : new Camera1PreviewView(this);
            } else {
                preview = new Camera1PreviewView(this);
            }
            preview.setListener(this);
            preview.setCodeType(operatingMode);
            // Removing earlier children drops the preview from a previous resume before the new
            // one is added.
            container.removeAllViews();
            container.addView(preview);
        } catch (Throwable e) {
            onExceptionThrown(e);
        }
    }

    /**
     * True only for a back-facing camera reporting INFO_SUPPORTED_HARDWARE_LEVEL_FULL; lower
     * levels, no back camera or an access error give false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isCamera2Supported() {
        // Checks for a back facing camera with full hardware support in the Camera 2 API
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                        return true;
                    }
                }
            }
        } catch (CameraAccessException ignored) {
            return false;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (preview != null) {
                // Stopping here releases the camera whenever the activity leaves the foreground;
                // onResume then builds a new view.
                preview.stopPreview();
                preview = null;
            }
        } catch (Throwable e) {
            onExceptionThrown(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Camera and focus keys are consumed with no effect; if cancelling on back throws, the
        // error is reported and the event falls through to super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            case KeyEvent.KEYCODE_BACK:
                try {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                } catch (Exception e) {
                    onExceptionThrown(e);
                }
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public void onScannedImage(String result, int resultCodeType) {
        try {
            if (vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // A 100 ms vibration marks success unless the caller passed false for
                // EXTRA_VIBRATE.
                vibrator.vibrate(100);
            }
            Intent output = new Intent();
            output.putExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT, result);
            output.putExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, resultCodeType);
            setResult(RESULT_OK, output);
            finish();
        } catch (Throwable e) {
            onExceptionThrown(e);
        }
    }

    @Override
    public void onExceptionThrown(Throwable cause) {
        QRCodeScannerSDKException exception;
        // SDK exceptions keep their own code; any other throwable is wrapped with -4500, so the
        // caller always gets a QRCodeScannerSDKException.
        if (cause instanceof QRCodeScannerSDKException) {
            exception = (QRCodeScannerSDKException) cause;
        } else {
            exception = new QRCodeScannerSDKException(-4500, cause);
        }

        Intent output = new Intent();
        output.putExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION, exception);
        // RESULT_ERROR is 2, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
        setResult(QRCodeScannerSDKConstants.RESULT_ERROR, output);
        finish();
    }
}
