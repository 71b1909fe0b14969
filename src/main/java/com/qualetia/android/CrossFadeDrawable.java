/*
 * Replaces an image view's picture with a two-layer transition drawable whose new layer fades in
 * over the old one.
 */
package com.qualetia.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * Fades from what an image view showed to a newly fetched image.
 */
class CrossFadeDrawable extends TransitionDrawable {

    private static final int FADE_MILLIS = 250;

    private CrossFadeDrawable(Drawable from, Drawable to) {
        super(new Drawable[] { from, to });
        // Without cross-fade the old layer stays drawn under the new one; with it, the old one
        // fades out while the new one fades in.
        setCrossFadeEnabled(true);
    }

    /**
     * Shows {@code bitmap} in {@code imageView}, faded in over the view's drawable.
     */
    static void setBitmap(ImageView imageView, Bitmap bitmap) {
        Drawable from = imageView.getDrawable();
        // A transition needs two layers, so a view with no drawable fades in from transparent.
        if (from == null) {
            from = new ColorDrawable(Color.TRANSPARENT);
        }
        CrossFadeDrawable drawable = new CrossFadeDrawable(from,
                new BitmapDrawable(imageView.getResources(), bitmap));
        imageView.setImageDrawable(drawable);
        drawable.startTransition(FADE_MILLIS);
    }
}
