package com.qualetia.android;

import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the views that show ads and binds an ad into one.
 */
public interface NamoAdViewBinder {

    /**
     * @return a new ad view for {@code parent}, not yet added to it.
     */
    View createView(ViewGroup parent);

    /**
     * Shows {@code adData} in {@code view}, a view made by {@link #createView}.
     */
    void bindAdData(View view, NamoAdData adData);

    /**
     * @return the name of the ad format, sent to the ad server with each request.
     */
    String getFormatIdentifier();
}
