/*
 * Keeps parallel arrays in which positions[i] is the combined-list row of ads[i], and answers
 * lookups with binary and linear scans over positions.
 */
package com.qualetia.android;

import java.util.Arrays;

/**
 * Holds the ads and the rows of the combined list they stand at, in increasing order.
 */
class PositionAdjusterImpl implements NamoPositionAdjuster {

    private AdDataImpl[] ads = new AdDataImpl[0];
    private int[] positions = new int[0];

    void clearAds() {
        ads = new AdDataImpl[0];
        positions = new int[0];
    }

    /**
     * Appends a page of ads after those held.
     */
    void insertAds(AdDataImpl[] newAds, int[] newPositions) {
        // Nothing is sorted here, so every new position must be above those already held; for
        // example, [1, 3] plus [4] gives [1, 3, 4].
        AdDataImpl[] allAds = Arrays.copyOf(ads, ads.length + newAds.length);
        System.arraycopy(newAds, 0, allAds, ads.length, newAds.length);
        int[] allPositions = Arrays.copyOf(positions, positions.length + newPositions.length);
        System.arraycopy(newPositions, 0, allPositions, positions.length, newPositions.length);
        ads = allAds;
        positions = allPositions;
    }

    AdDataImpl[] getAds() {
        return ads;
    }

    int[] getAdPositions() {
        return positions;
    }

    @Override
    public boolean isAd(int position) {
        // Binary search relies on positions being in increasing order.
        return Arrays.binarySearch(positions, position) >= 0;
    }

    @Override
    public AdDataImpl getAdData(int position) {
        int index = Arrays.binarySearch(positions, position);
        return index >= 0 ? ads[index] : null;
    }

    @Override
    public int getOriginalPosition(int position) {
        // Counts the ads strictly before position: with [1, 3, 4], position 5 gives 5 - 3 = 2, and
        // the ad position 3 also gives 2.
        int adsBefore = 0;
        while (adsBefore < positions.length && positions[adsBefore] < position) {
            adsBefore++;
        }
        return position - adsBefore;
    }

    @Override
    public int getAdjustedPosition(int originalPosition) {
        // Each ad at or before the running row pushes that row one further: with [1, 3, 4], row 2
        // becomes 3, then 4, then 5, while -1 stops at once.
        int adjusted = originalPosition;
        for (int position : positions) {
            if (position > adjusted) {
                break;
            }
            adjusted++;
        }
        return adjusted;
    }
}
