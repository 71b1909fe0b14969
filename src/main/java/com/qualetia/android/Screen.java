/*
 * Reads the display size in pixels from the resources' display metrics.
 */
package com.qualetia.android;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

final class Screen {

    private Screen() {
        //private constructor to prevent instantiation; only static members
    }

    /**
     * @return the width and height of the display in pixels.
     */
    static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The values follow the current orientation, and the height may leave out system
        // decorations.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
