/*
 * Decodes one Camera 1 NV21 frame handed over by the preview callback. Holding the view's lock, it
 * converts the frame to BGR and tries the Cronto decoder when that bit is set in codeType, then
 * the QR decoder on the raw NV21 data if nothing was found. A result marks the view finished and
 * goes to the listener. Otherwise the shared preview buffer is queued back so the camera can
 * deliver the next frame.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

/**
 * Runnable task that decodes the {@link PreviewFrameCallback}'s camera previews in a background thread.
 */
final class FrameDecodeTask implements Runnable {

    private PreviewFrameCallback frameCallback;
    private Camera camera;
    private byte[] frameData;

    FrameDecodeTask(PreviewFrameCallback frameCallback, Camera camera, byte[] frameData) {
        this.frameCallback = frameCallback;
        this.camera = camera;
        this.frameData = frameData;
    }

    @Override
    public final void run() {

        int resultCodeType = -1; /* unknown code type */

        try {
            String result = null;
            // Locking on the view matches the synchronized stopPreview, so the camera and buffers
            // are not released mid-decode, and frames arriving after stop are skipped.
            synchronized (frameCallback.preview) {
                if (!frameCallback.preview.finished) {
                    Camera.Size previewSize = camera.getParameters().getPreviewSize();
                    int previewWidth = previewSize.width;
                    int previewHeight = previewSize.height;

                    // codeType is a bit mask: 3 (QR_CODE | CRONTO_CODE) tries Cronto first and QR
                    // only if Cronto found nothing.
                    if ((frameCallback.preview.codeType & QRCodeScannerSDKConstants.CRONTO_CODE) == QRCodeScannerSDKConstants.CRONTO_CODE) {
                        // convert NV21 image to RGB image for Cronto decoding
                        BaseCameraView.convertNv21ToRgb(frameData, frameCallback.preview.rgbBuffer, previewWidth, previewHeight);
                        result = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(frameCallback.preview.rgbBuffer, previewWidth, previewHeight);
                        if (result != null) {
                            resultCodeType = QRCodeScannerSDKConstants.CRONTO_CODE;
                        }
                    }
                    if (result == null && (frameCallback.preview.codeType & QRCodeScannerSDKConstants.QR_CODE) == QRCodeScannerSDKConstants.QR_CODE) {
                        result = QRCodeScannerSDKJNIWrapper.DecodeQRImage(frameData, previewWidth, previewHeight);
                        if (result != null) {
                            resultCodeType = QRCodeScannerSDKConstants.QR_CODE;
                        }
                    }
                }
            }
            // Checked again outside the lock so nothing is reported or re-queued once the view has
            // stopped.
            if (!frameCallback.preview.finished) {
                if (result != null) {
                    frameCallback.preview.finished = true;
                    frameCallback.preview.listener.onScannedImage(result, resultCodeType);
                } else {
                    // Hand the buffer back to the camera for the next frame
                    camera.addCallbackBuffer(frameCallback.preview.previewBuffer);
                }
            }
        } catch (Exception e) {
            frameCallback.preview.listener.onExceptionThrown(e);
        }
    }

}
