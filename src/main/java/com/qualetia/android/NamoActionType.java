/*
 * The names are the action strings the ad server sends, as the tests show.
 */
package com.qualetia.android;

/**
 * What a click on an ad opens: an app to install or a link, both viewed at the click target, or a
 * video played in {@link NamoAdActivity}.
 */
public enum NamoActionType {
    INSTALL, LINK, VIDEO
}
