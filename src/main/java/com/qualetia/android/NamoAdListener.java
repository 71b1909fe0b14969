package com.qualetia.android;

/**
 * Told when ads have arrived and have been placed among the app's rows.
 */
public interface NamoAdListener {

    /**
     * @param positionAdjuster where the ads now stand.
     */
    void onAdsLoaded(NamoPositionAdjuster positionAdjuster);
}
