/*
 * Ties ad requests, placement and view binding together for an app that manages its own list.
 */
package com.qualetia.android;

import android.view.View;
import android.view.ViewGroup;

/**
 * Requests ads, tells where they go among the app's rows and makes their views.
 */
public interface NamoAdPlacer {

    /**
     * Binds ads with {@code adViewBinder} instead of the default layout.
     */
    void registerAdViewBinder(NamoAdViewBinder adViewBinder);

    /**
     * In the tests this listener is called once for each page of ads that gets placed.
     */
    void setAdListener(NamoAdListener adListener);

    void clearAdListener();

    /**
     * Asks the ad server for ads, replacing those placed before.
     */
    void requestAds();

    /**
     * Asks the ad server for ads that suit {@code targeting}, which may be null.
     */
    void requestAds(NamoTargeting targeting);

    /**
     * The tests keep one adjuster across pages and see later ads in it, so the same object is
     * updated in place.
     */
    NamoPositionAdjuster getPositionAdjuster();

    /**
     * @return a view showing {@code adData}: {@code convertView} when not null, else a new one.
     */
    View placeAd(NamoAdData adData, View convertView, ViewGroup parent);

    /**
     * Stops the impression and click logging of the ad shown in {@code view}.
     */
    void clearAd(View view);
}
