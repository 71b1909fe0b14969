/*
 * Checks how TextLoaderImpl picks and fits text for a 200 pixel wide TextView set at 20 pixels.
 * Given candidates in rising length, it shows the longest one that fits and reports the view and
 * an ems count to its listener. When none fits, it ellipsizes the shortest one, unless
 * allowChangeFontSize lets it shrink the type instead.
 */
package com.qualetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Text is measured with real fonts: in a 200 x 40 pixel view at 20 pixels, one line fits; in a
 * 200 x 400 pixel view all 100 ems of the probe fit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLoaderTest {

    /**
     * Neither text fits on one 200 pixel line at 20 pixels; index 1 is the shorter.
     */
    private static final String[] TOO_LONG = { "Some more words to fit in here", "Some words to fit in here" };

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private TextView laidOutTextView(int height) {
        FrameLayout content = new FrameLayout(activity);
        // Each call sets a new content view, so a later call measures a fresh view.
        activity.setContentView(content);
        TextView textView = new TextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        content.addView(textView, new FrameLayout.LayoutParams(200, height));
        // The idle runs layout, so the view has its size before the loader measures text against
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return textView;
    }

    @Test
    public void showsTheLongestTextThatFitsAndReportsTheEmsThatFit() {
        TextView textView = laidOutTextView(40);
        Object[] loaded = new Object[2];
        // Candidates are given shortest first; "Buy one now" is the longest that fits, and
        // TOO_LONG[1] does not fit.
        new TextLoaderImpl(new String[] { "Ad", "Buy one now", TOO_LONG[1] }, (view, ems) -> {
            loaded[0] = view;
            loaded[1] = ems;
        }).into(textView);

        assertEquals("Buy one now", textView.getText().toString());
        assertSame(textView, loaded[0]);
        // At 40 pixels tall only part of the probe fits, so the count lies strictly between 0 and
        // 100.
        assertTrue((Integer) loaded[1] > 0 && (Integer) loaded[1] < 100);

        new TextLoaderImpl(new String[] { "Ad" }, (view, ems) -> loaded[1] = ems).into(laidOutTextView(400));
        assertEquals(100, loaded[1]);
    }

    @Test
    public void withoutSmallerTypeTheShortestTextIsEllipsizedToTheLinesThatFit() {
        TextView textView = laidOutTextView(40);
        // A null listener is accepted, and only the view is changed.
        new TextLoaderImpl(TOO_LONG, null).into(textView);

        assertEquals(TOO_LONG[1], textView.getText().toString());
        // The 40 pixel height holds one line at 20 pixels, so the text is cut to one line ending
        // in an ellipsis, with the size unchanged.
        assertEquals(1, textView.getMaxLines());
        assertEquals(TextUtils.TruncateAt.END, textView.getEllipsize());
        assertEquals(20f, textView.getPaint().getTextSize(), 0f);
    }

    @Test
    public void smallerTypeIsTriedWhenAllowed() {
        TextView textView = laidOutTextView(40);
        // allowChangeFontSize returns the loader for chaining; the text then fits at a smaller
        // size with no ellipsis.
        new TextLoaderImpl(TOO_LONG, null).allowChangeFontSize(true).into(textView);

        assertEquals(TOO_LONG[1], textView.getText().toString());
        assertTrue(textView.getPaint().getTextSize() < 20f);
        assertNull(textView.getEllipsize());
    }
}
