package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Bitmap;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Scales an image drawn for a 160 dpi screen to this screen's density. A null bitmap (a failed
     * decode) gives null.
     */
    static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.round(bitmap.getWidth() * density);
        int height = Math.round(bitmap.getHeight() * density);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
