package com.qualetia.android;

/**
 * Maps between the rows of the app's list and those of the list with the ads between them.
 */
public interface NamoPositionAdjuster {

    /**
     * @return true if an ad stands at {@code position} of the combined list.
     */
    boolean isAd(int position);

    /**
     * @return the ad at {@code position} of the combined list, or null.
     */
    NamoAdData getAdData(int position);

    /**
     * @return the app's row at {@code position} of the combined list: the position less the ads
     * before it.
     */
    int getOriginalPosition(int position);

    /**
     * @return the place of the app's row {@code originalPosition} in the combined list; -1 stays
     * -1.
     */
    int getAdjustedPosition(int originalPosition);
}
