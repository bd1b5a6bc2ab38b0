/*
 * Stand-in for the scanner's native decoder. The original class was a JNI bridge into the maker's native library
 * "QRCronto", which can't be had here. QR codes are decoded with ZXing (com.google.zxing:core) from the frame's
 * luminance; the maker's colour (Cronto) code has no served decoder, so DecodeCrontoImage always finds nothing.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

final class QRCodeScannerSDKJNIWrapper {

    private QRCodeScannerSDKJNIWrapper() {
    }

    /**
     * Decodes a QR code from a YUV frame whose first width*height bytes are the luminance plane (NV21 or a Y plane).
     *
     * @return the code's text, or null when the frame holds no readable QR code
     */
    static String DecodeQRImage(byte[] yuv, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException notFound) {
            return null;
        }
    }

    /**
     * No Cronto decoder can be had: never finds a code.
     *
     * @return null
     */
    static String DecodeCrontoImage(byte[] bgr, int width, int height) {
        return null;
    }
}
