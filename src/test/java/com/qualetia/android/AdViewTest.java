/*
 * Checks that a placed ad view fills in the ad's long text, advertiser name, icon and image. One
 * LINK ad is answered for position 0, and the test waits until the placer has put it there. It
 * then queues a 30 x 20 PNG for the ad's image and an empty logo body, which the server answers
 * with 500, and places the view. The image request must carry the image view's measured size and
 * the ad's metadata. The image must end as a TransitionDrawable, and the icon must fall back to
 * the error placeholder.
 */
package com.qualetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void defaultLayoutShowsTextNameIconAndImage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        server.initialize(activity);
        NamoAdPlacer placer = Namo.createAdPlacer(activity);
        // Positions "0" put the one ad first; a null token leaves the continuation token out of
        // the page.
        server.answer("/ad", TestServer.page(server.ad("a1", "LINK"), "0", null));
        placer.requestAds();
        // waitUntil runs the main looper, so the answer handled on it reaches the placer's
        // position adjuster.
        assertTrue(TestServer.waitUntil(() -> placer.getPositionAdjuster().isAd(0)));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 30 pixel width is checked again on the shown bitmap, proving that this PNG is the
        // one displayed.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/img/a1", png.toByteArray());
        // An empty body makes the server answer 500, so the logo load fails and the icon must end
        // on the error placeholder.
        server.answer("/logo/a1", new byte[0]);

        View view = placer.placeAd(placer.getPositionAdjuster().getAdData(0), null, content);
        content.addView(view);
        ImageView icon = view.findViewById(R.id.namo_advertiser_icon);
        ImageView image = view.findViewById(R.id.namo_ad_image);
        // The icon is not on the image server: it is fetched at once, the placeholder shown meanwhile.
        assertTrue(shows(icon, R.drawable.namo_placeholder));

        // take waits up to two seconds for the image request while running the main looper.
        TestServer.Recorded imageRequest = server.take("/img/a1");
        assertEquals(String.valueOf(image.getMeasuredWidth()), imageRequest.param("width"));
        assertEquals(String.valueOf(image.getMeasuredHeight()), imageRequest.param("height"));
        assertEquals("meta-a1", imageRequest.param("metadata"));
        assertTrue(TestServer.waitUntil(() -> image.getDrawable() instanceof TransitionDrawable
                && shows(icon, R.drawable.namo_error_placeholder)));
        // Layer 1 of the transition holds the loaded image.
        Drawable shown = ((TransitionDrawable) image.getDrawable()).getDrawable(1);
        assertEquals(30, ((BitmapDrawable) shown).getBitmap().getWidth());
        assertEquals("The long text of a1", ((TextView) view.findViewById(R.id.namo_ad_text)).getText().toString());
        assertEquals("Name a1",
                ((TextView) view.findViewById(R.id.namo_advertiser_name)).getText().toString());
    }

    /** Whether {@code view} shows the drawable {@code resId}. */
    private static boolean shows(ImageView view, int resId) {
        // Drawables loaded from one resource share a ConstantState, so comparing states tells
        // whether the view shows that resource even though getDrawable returns a new object.
        Drawable drawable = view.getDrawable();
        return drawable != null && drawable.getConstantState()
                == view.getContext().getDrawable(resId).getConstantState();
    }
}
