package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Comparator for the {@link Camera1SurfaceCallback}'s preview output sizes.<br>
 * Orders the camera preview sizes by area, ascending.
 */
final class PreviewSizeComparator implements Comparator {

    PreviewSizeComparator(Camera1PreviewView preview) {
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        Camera.Size leftSize = (Camera.Size) lhs;
        Camera.Size rightSize = (Camera.Size) rhs;
        // Negative when lhs has the smaller area. Equal areas compare as 0, for example 640x480
        // against 480x640.
        return (leftSize.height * leftSize.width) - (rightSize.height * rightSize.width);
    }
}
