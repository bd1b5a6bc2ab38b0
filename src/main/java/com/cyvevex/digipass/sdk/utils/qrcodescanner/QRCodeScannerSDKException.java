package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Error returned by {@link QRCodeScannerSDKActivity} under {@link QRCodeScannerSDKConstants#OUTPUT_EXCEPTION}.
 * Codes: -4500 wrapped error (the cause is kept), -4502 no camera, -4503 camera permission, -4504 native library.
 */
public class QRCodeScannerSDKException extends Exception {

    private final int errorCode;

    public QRCodeScannerSDKException(int errorCode) {
        this(errorCode, null);
    }

    public QRCodeScannerSDKException(int errorCode, Throwable cause) {
        super("QR Code Scanner SDK error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
