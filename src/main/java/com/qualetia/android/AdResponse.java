/*
 * Carries one parsed answer of the ad server: the page's ads, the rows of the combined list they
 * take, and the token for the following page. The arrays are kept exactly as passed.
 */
package com.qualetia.android;

/**
 * A page of ads from the ad server and the rows they go to.
 */
class AdResponse {

    /**
     * The rows of the combined list the ads of a page go to, and the token for the next page.
     */
    static class Positioning {
        /**
         * Matched to ads by index: positions[i] is the row of ads[i].
         */
        final int[] positions;

        /**
         * Null when there are no more pages.
         */
        final String continuationToken;

        Positioning(int[] positions, String continuationToken) {
            this.positions = positions;
            this.continuationToken = continuationToken;
        }
    }

    final AdDataImpl[] ads;
    final Positioning positioning;

    AdResponse(AdDataImpl[] ads, Positioning positioning) {
        this.ads = ads;
        this.positioning = positioning;
    }
}
