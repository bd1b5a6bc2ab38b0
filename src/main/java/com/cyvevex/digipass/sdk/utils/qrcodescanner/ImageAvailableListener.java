package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Frame listener of {@link Camera2PreviewView}, the Camera 2 counterpart of {@link FrameDecodeTask}: Cronto is tried
 * first on an RGB copy, then QR on the luminance plane. The first result finishes the preview and is reported.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

    private final Camera2PreviewView preview;

    ImageAvailableListener(Camera2PreviewView preview) {
        this.preview = preview;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            if (preview.finished) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            String result = null;
            int resultCodeType = -1;
            if ((preview.codeType & QRCodeScannerSDKConstants.CRONTO_CODE) == QRCodeScannerSDKConstants.CRONTO_CODE) {
                byte[] rgb = new byte[width * height * 3];
                BaseCameraView.convertImageToRgb(image, rgb);
                result = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(rgb, width, height);
                if (result != null) {
                    resultCodeType = QRCodeScannerSDKConstants.CRONTO_CODE;
                }
            }
            if (result == null && (preview.codeType & QRCodeScannerSDKConstants.QR_CODE) == QRCodeScannerSDKConstants.QR_CODE) {
                // The Y plane can be shorter than rowStride * height (the last row has no padding), so it is
                // copied into a full rowStride-wide frame.
                Image.Plane plane = image.getPlanes()[0];
                int rowStride = plane.getRowStride();
                ByteBuffer buffer = plane.getBuffer();
                byte[] luminance = new byte[rowStride * height];
                buffer.rewind();
                buffer.get(luminance, 0, Math.min(buffer.remaining(), luminance.length));
                result = QRCodeScannerSDKJNIWrapper.DecodeQRImage(luminance, rowStride, height);
                if (result != null) {
                    resultCodeType = QRCodeScannerSDKConstants.QR_CODE;
                }
            }
            if (result != null) {
                preview.finished = true;
                preview.listener.onScannedImage(result, resultCodeType);
            }
        } catch (Exception e) {
            preview.listener.onExceptionThrown(e);
        } finally {
            image.close();
        }
    }
}
