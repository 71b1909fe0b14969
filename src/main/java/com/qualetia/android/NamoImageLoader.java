package com.qualetia.android;

import android.widget.ImageView;

/**
 * Fetches an image and shows it in an {@link ImageView}, with a placeholder while it loads.
 */
public interface NamoImageLoader {

    /**
     * Shows the image in {@code imageView}.
     */
    void into(ImageView imageView);
}
