package com.qualetia.android;

/**
 * One ad, as an app's own {@link NamoAdViewBinder} sees it: loaders for its parts and its action.
 */
public interface NamoAdData {

    /**
     * @return a loader for the ad's main image.
     */
    NamoImageLoader loadImage();

    /**
     * @return a loader for the advertiser's icon.
     */
    NamoImageLoader loadAdvertiserIcon();

    /**
     * @return a loader for the ad text, which picks the longest variant that fits its view.
     */
    NamoTextLoader loadText();

    /**
     * @return a loader for the advertiser's name.
     */
    NamoTextLoader loadAdvertiserName();

    /**
     * @return what a click on this ad opens.
     */
    NamoActionType getActionType();
}
