/*
 * Writes a text view's measured layout into a JSON object under fixed keys.
 */
package com.qualetia.android;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class FormatSerializer {

    private FormatSerializer() {
        //private constructor to prevent instantiation; only static members
    }

    /**
     * Adds the size, text size and line count of {@code textView} to {@code json}.
     */
    static void appendTextViewProps(JSONObject json, TextView textView) throws JSONException {
        // Width, height and text size are in pixels; before layout the sizes are 0, and the line
        // count is 0 while no text layout exists.
        json.put("width", textView.getWidth());
        json.put("height", textView.getHeight());
        json.put("text_size", textView.getTextSize());
        json.put("line_count", textView.getLineCount());
    }
}
