package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.media.Image;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * {@code SurfaceView} that displays the camera's output and is part of the QR Code Scanner SDK
 * library.<br>
 */
public abstract class BaseCameraView extends SurfaceView {

    /**
     * Set when a result is delivered or the view stops. Decode and autofocus tasks check it and
     * then do nothing.
     */
    protected boolean finished = false;
    protected Activity activity;

    protected ScanResultListener listener;
    protected int codeType;

    /**
     * Constructor of the superclass to both {@link Camera1PreviewView} and {@link Camera2PreviewView}.<br>
     *
     * @param activity Parent {@code Activity} instance of the {@code SurfaceView}.
     */
    public BaseCameraView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Reports the device's natural orientation, not the current one. A tablet at ROTATION_0
     * reporting landscape gives LANDSCAPE. A phone at ROTATION_90 reporting landscape gives
     * PORTRAIT.
     */
    protected final int getOrientationMode() {
        Configuration conf = getResources().getConfiguration();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && conf.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && conf.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Always at least 1 and independent of orientation: 640x480 and 480x640 both give 1.333. A
     * zero side gives Infinity.
     */
    protected static float aspectRatio(int width, int height) {
        final int mn = Math.min(width, height);
        final int mx = Math.max(width, height);
        return mx / (float) mn;
    }

    /**
     * Convert an NV21 frame (used with the Camera 1 API) to RGB, stored in (B,G,R) order.
     *
     * @param argb8888 Destination buffer.
     * @param p        Current NV21 buffer.
     * @param width    px
     * @param height   px
     */
    protected static void convertNv21ToRgb(byte[] p, byte[] argb8888, int width, int height) {
        // p holds a width*height Y plane followed by interleaved chroma pairs, one pair per 2x2
        // block. That makes p at least 1.5 bytes per pixel. argb8888 needs 3 bytes per pixel.
        int frameSize = width * height;
        for (int j = 0, yp = 0, cu = 0, cv = 0; j < height; j++) {

            int uu = 0, vv = 0;
            // Each chroma row serves two image rows. For 640x480, row 5 gives cu = 2*640 = 1280
            // and cv = 1280 + 307200.
            cu = (j >> 1) * width;
            cv = cu + frameSize;

            for (int i = 0; i < width; i++, yp++) {
                int y = p[yp];
                y = ((y < 0) ? (y + 255) : y);
                // Chroma is read on even columns only and reused for the following odd column.
                if ((i & 1) != 1) {
                    uu = p[cv + ((i >> 1) << 1)];
                    uu = (uu < 0) ? (uu + 127) : (uu - 128);
                    vv = p[cv + ((i >> 1) << 1) + 1];
                    vv = (vv < 0) ? (vv + 127) : (vv - 128);
                }
                // The shift sums approximate fixed multipliers: 1.40625 for vv here, about -0.156
                // for uu and -0.281 for vv in g, and 1.765625 for uu in b. Right shifts round
                // negative values down.
                int r = (y + vv + ((vv >> 2)) + ((vv >> 3)) + ((vv >> 5))); // = blue
                r = ((r < 0) ? 0 : ((r > 255) ? 255 : r));
                int g = (y - ((uu >> 2)) + ((uu >> 4)) + ((uu >> 5)) - ((vv >> 1)) + ((vv >> 3)) + ((vv >> 4)) + ((vv >> 5)));
                g = ((g < 0) ? 0 : ((g > 255) ? 255 : g));
                int b = (y + uu + ((uu >> 1)) + ((uu >> 2)) + ((uu >> 6))); // = red
                b = ((b < 0) ? 0 : ((b > 255) ? 255 : b));
                // CRONTO SPECIFIC: (B,G,R)

                argb8888[yp * 3] = (byte) b;
                argb8888[yp * 3 + 1] = (byte) g;
                argb8888[yp * 3 + 2] = (byte) r;

            }
        }
    }

    /**
     * Convert a {@link android.graphics.ImageFormat#YUV_420_888} {@code Image} to RGB for Cronto
     * scanning. <br>
     *
     * The 3 byte planes are copied out of the {@code Image} and combined into the colored image.
     *
     * @param image    Android YUV_420_888 image.
     * @param argb888  Resulting image buffer.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static void convertImageToRgb(Image image, byte[] argb888) {
        // Get the source
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        // Get pointers to the image planes
        ByteBuffer bufferY = image.getPlanes()[0].getBuffer();
        // bytesV is read from plane 1 and bytesU from plane 2. The formulas below are written
        // against these names.
        ByteBuffer bufferV = image.getPlanes()[1].getBuffer();
        ByteBuffer bufferU = image.getPlanes()[2].getBuffer();

        byte[] bytesY = new byte[bufferY.remaining()];
        bufferY.rewind();
        bufferY.get(bytesY);
        byte[] bytesU = new byte[bufferU.remaining()];
        bufferU.rewind();
        bufferU.get(bytesU);
        byte[] bytesV = new byte[bufferV.remaining()];
        bufferV.rewind();
        bufferV.get(bytesV);

        // Convert the YUV values into RGB values
        final int pixelStride = image.getPlanes()[2].getPixelStride();
        final int rowStride = image.getPlanes()[2].getRowStride();

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                // The Y index assumes plane 0 rows are exactly imageWidth bytes apart.
                final int Y = y * imageWidth + x;
                final int UV = (y >> 1) * rowStride + (x >> 1) * pixelStride;

                final byte Yd = bytesY[Y];
                final byte Vd = bytesV[UV];
                final byte Ud = bytesU[UV];

                int r, g, b;
                int vV = ((Vd < 0) ? (Vd + 127) : (Vd - 128));
                int uU = ((Ud < 0) ? (Ud + 127) : (Ud - 128));
                int yY = ((Yd < 0) ? (Yd + 255) : Yd);
                r = yY + uU + ((uU >> 2)) + ((uU >> 3)) + ((uU >> 5));
                g = yY - ((vV >> 2)) + ((vV >> 4)) + ((vV >> 5)) - ((uU >> 1)) + ((uU >> 3)) + ((uU >> 4)) + ((uU >> 5));
                b = yY + vV + ((vV >> 1)) + ((vV >> 2)) + ((vV >> 6));
                // Clip to [0, 255]
                r = (r < 0) ? 0 : ((r > 255) ? 255 : r);
                g = (g < 0) ? 0 : ((g > 255) ? 255 : g);
                b = (b < 0) ? 0 : ((b > 255) ? 255 : b);
                // Output is 3 bytes per pixel, so argb888 must hold imageWidth*imageHeight*3
                // bytes.
                int pixelPosition = (imageWidth * y + x) * 3;
                argb888[pixelPosition] = (byte) r;
                argb888[pixelPosition + 1] = (byte) g;
                argb888[pixelPosition + 2] = (byte) b;
            }
        }
    }

    public final void setListener(ScanResultListener listener) {
        this.listener = listener;
    }

    public final void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    /**
     * Called from the activity's onPause. It must release the camera, because the next resume
     * builds a new view.
     */
    protected abstract void stopPreview();

}
