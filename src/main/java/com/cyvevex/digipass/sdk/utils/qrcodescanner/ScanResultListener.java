package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Receives the outcome of a scan: the decoded text with its code type, or the error that ended it.
 */
public interface ScanResultListener {

    void onScannedImage(String result, int codeType);

    void onExceptionThrown(Throwable cause);
}
