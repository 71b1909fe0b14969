/*
 * Checks that ad views log impressions and clicks to each ad's tracking paths on the test server.
 * setUp loads three ads, of action types INSTALL, LINK and VIDEO, at positions 0, 1 and 2. show
 * places and lays out one of them at a chosen height, and aSecondPasses moves the looper's clock
 * on by one second. A visible ad logs one impression, and only once. An ad less than half visible,
 * or one that was cleared, logs nothing and opens nothing on click. Clicks open a VIEW intent for
 * install and link ads, and NamoAdActivity for video ads.
 */
package com.qualetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ImpressionClickTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and content
     * frame.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout content = new FrameLayout(activity);
    private NamoAdPlacer placer;

    @Before
    public void setUp() throws Exception {
        activity.setContentView(content);
        server.initialize(activity);
        placer = Namo.createAdPlacer(activity);
        server.answer("/ad", TestServer.page(server.ad("a1", "INSTALL") + "," + server.ad("a2", "LINK")
                + "," + server.ad("a3", "VIDEO"), "0,1,2", null));
        placer.requestAds();
        // Position 2 is the last of the page's three positions, so every test starts with all
        // three ads placed.
        assertTrue(TestServer.waitUntil(() -> placer.getPositionAdjuster().isAd(2)));
    }

    private View show(int position, ViewGroup parent, int height) {
        View view = placer.placeAd(placer.getPositionAdjuster().getAdData(position), null, parent);
        // The height is set by the caller, so a test can make the ad taller than its parent; the
        // idle then runs layout and any posted tasks.
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void aSecondPasses() {
        // idleFor moves the looper's clock on and runs every task due by then; the impression is
        // expected only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aVisibleAdLogsOneImpressionWithItsTextLayout() throws Exception {
        show(0, content, 300);
        aSecondPasses();
        // take removes the impression from the recorded requests, so the count below sees only
        // later ones.
        TestServer.Recorded impression = server.take("/impression/a1");
        assertNotNull(impression);
        String layout = impression.param("layout_text_info");
        // The layout is passed as the message so a failed check prints the JSON that was sent.
        assertTrue(layout, layout.contains("\"ad_id\":\"a1\"") && layout.contains("\"em_count\""));

        // Placing the same ad data again in a new view must not log a second impression within
        // half a second.
        content.removeAllViews();
        show(0, content, 300);
        aSecondPasses();
        assertEquals(0, server.count("/impression/.*"));
    }

    @Test
    public void anAdLessThanHalfVisibleOrClearedLogsNothing() throws Exception {
        FrameLayout window = new FrameLayout(activity);
        // A 100 pixel window holding a 300 pixel ad leaves at most a third of the ad visible.
        content.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        show(0, window, 300);
        View cleared = show(1, content, 300);
        // This ad is fully visible, but it is cleared before the second passes, so it must log
        // neither an impression nor a click.
        placer.clearAd(cleared);
        aSecondPasses();
        cleared.performClick();
        // The pattern covers both the impression and click paths of every ad.
        assertEquals(0, server.count("/(impression|click)/.*"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aClickLogsAndOpensTheAdsAction() throws Exception {
        show(0, content, 300).performClick();
        assertNotNull(server.take("/click/a1"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The INSTALL ad opens its click target with a VIEW intent, after logging its click.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("http://target.example/a1", install.getDataString());

        show(1, content, 300).performClick();
        assertNotNull(server.take("/click/a2"));
        assertEquals("http://target.example/a2", shadowOf(activity).getNextStartedActivity().getDataString());

        show(2, content, 300).performClick();
        assertNotNull(server.take("/click/a3"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        // The VIDEO ad starts NamoAdActivity rather than a VIEW intent and passes the click target
        // as the videoUrl extra.
        assertEquals(NamoAdActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://target.example/a3", video.getStringExtra("videoUrl"));

        // The player is built from the started intent; the first child of its content must be a
        // VideoView already started on that URL.
        Activity player = Robolectric.buildActivity(NamoAdActivity.class, video).setup().get();
        VideoView videoView = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals("http://target.example/a3", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
