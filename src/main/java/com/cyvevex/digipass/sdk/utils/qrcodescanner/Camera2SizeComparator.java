package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.util.Size;

import java.util.Comparator;

/**
 * Comparator for the {@link Camera2PreviewView}'s output sizes: by area, ascending, like {@link PreviewSizeComparator}.
 */
final class Camera2SizeComparator implements Comparator<Size> {

    Camera2SizeComparator(Camera2PreviewView preview) {
    }

    @Override
    public final int compare(Size lhs, Size rhs) {
        return Long.compare((long) lhs.getWidth() * lhs.getHeight(), (long) rhs.getWidth() * rhs.getHeight());
    }
}
