package com.qualetia.android;

import android.widget.TextView;

/**
 * Fills a {@link TextView} with text sized to fit it, once the view has been measured.
 */
public interface NamoTextLoader {

    /**
     * Shows the text in {@code textView}.
     */
    void into(TextView textView);

    /**
     * @param allow when true, a smaller type may be used when no text fits at the view's own.
     * @return this loader.
     */
    NamoTextLoader allowChangeFontSize(boolean allow);
}
