/*
 * Drives an ad placer against a local test server. Each test queues answers for /ad, calls the
 * placer, then checks the query it sent and, once the answer has arrived, the listener count and
 * the ads placed. Covers targeting parameters, rejection of malformed pages, paging by
 * continuation token, and a failed refresh.
 */
package com.qualetia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    /**
     * As the tests use it: answer queues a body for a path, take returns the next request made to
     * that path or null, and count tells how many requests remain.
     */
    @Rule
    public final TestServer server = new TestServer();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private NamoAdPlacer placer;
    /**
     * Counts listener calls, one per page placed.
     */
    private int loads;

    @Before
    public void setUp() {
        // Sets up the shared client, whose app id is checked as app-42 below.
        server.initialize(activity);
        placer = Namo.createAdPlacer(activity);
        placer.setAdListener(adjuster -> loads++);
    }

    @Test
    public void requestWithTargetingSendsItsParamsAndLoadsTheAds() throws Exception {
        NamoTargeting targeting = new NamoTargeting();
        targeting.setGender(NamoTargeting.Gender.FEMALE);
        targeting.setEducation(NamoTargeting.Education.COLLEGE);
        targeting.setAge(34);
        targeting.setSearchTerms("bikes");
        // Calendar months start at 0, so month 4 is May and the query carries 1990-05-17.
        targeting.setBirthDay(new GregorianCalendar(1990, 4, 17).getTime());
        targeting.addInterest("cooking");
        targeting.addInterest("cycling");
        targeting.addKeyword("outdoor");
        // Two ads for rows 1 and 4, with t2 as the token for the next page.
        server.answer("/ad", TestServer.page(server.ad("a1", "INSTALL") + "," + server.ad("a2", "VIDEO"),
                "1,4", "t2"));

        placer.requestAds(targeting);

        TestServer.Recorded request = server.take("/ad");
        assertEquals("/ad", request.path);
        assertEquals("app-42", request.param("app_id"));
        assertEquals(TestServer.DEVICE_ID, request.param("android_id"));
        assertEquals("0", request.param("test_mode"));
        assertEquals("namo-ad-view-sample-1", request.param("format_type"));
        assertEquals("320", request.param("screen_width"));
        assertEquals("470", request.param("screen_height"));
        assertEquals("1.0.0", request.param("sdk_version"));
        assertNotNull(request.param("connection_type"));
        assertEquals("female", request.param("gender"));
        assertEquals("college", request.param("education"));
        // Relationship status stays UNKNOWN, so no value is sent.
        assertNull(request.param("relationship_status"));
        assertEquals("34", request.param("age"));
        assertEquals("bikes", request.param("search_terms"));
        assertEquals("1990-05-17", request.param("birthday"));
        // The repeated key keeps the order in which the interests were added.
        assertEquals(Arrays.asList("cooking", "cycling"), request.params.get("interest"));
        assertEquals(Arrays.asList("outdoor"), request.params.get("keyword"));
        // A first request carries no token.
        assertNull(request.param("continuation_token"));

        // The answer is delivered asynchronously, so the listener count is polled.
        assertTrue(TestServer.waitUntil(() -> loads == 1));
        NamoPositionAdjuster adjuster = placer.getPositionAdjuster();
        assertTrue(adjuster.isAd(1));
        assertTrue(adjuster.isAd(4));
        // The second ad pairs with the second position, so row 4 holds the VIDEO ad.
        assertEquals(NamoActionType.VIDEO, adjuster.getAdData(4).getActionType());
    }

    @Test
    public void malformedAnswersInsertNothing() throws Exception {
        String twoAds = server.ad("a1", "LINK") + "," + server.ad("a2", "LINK");
        // Bad in three ways: two ads for one position, positions out of order, and a body that is
        // not JSON.
        server.answer("/ad", TestServer.page(twoAds, "1", null));
        server.answer("/ad", TestServer.page(twoAds, "4,2", null));
        server.answer("/ad", "not json");
        for (int i = 0; i < 3; i++) {
            placer.requestAds();
            assertNotNull(server.take("/ad"));
            assertEquals(0, server.count("/ad")); // while the answer arrives
        }
        // None of the three pages reached the listener or the adjuster.
        assertEquals(0, loads);
        assertEquals(0, ((PositionAdjusterImpl) placer.getPositionAdjuster()).getAds().length);
    }

    @Test
    public void placingTheLastAdAsksForTheNextPageOnceUntilNoTokenComes() throws Exception {
        FrameLayout parent = new FrameLayout(activity);
        server.answer("/ad", TestServer.page(server.ad("a1", "LINK") + "," + server.ad("a2", "LINK"),
                "1,3", "t2"));
        placer.requestAds();
        server.take("/ad");
        assertTrue(TestServer.waitUntil(() -> loads == 1));
        NamoPositionAdjuster adjuster = placer.getPositionAdjuster();

        // Row 1 is not the last ad, so no next page is requested.
        placer.placeAd(adjuster.getAdData(1), null, parent);
        assertNull(server.take("/ad"));

        // The next page may not start before position 4: one at 3 is refused.
        server.answer("/ad", TestServer.page(server.ad("a3", "LINK"), "3", "t3"));
        placer.placeAd(adjuster.getAdData(3), null, parent);
        // Placing the last ad twice sends one request, not two.
        placer.placeAd(adjuster.getAdData(3), null, parent);
        TestServer.Recorded next = server.take("/ad");
        assertEquals("t2", next.param("continuation_token"));
        assertEquals(0, server.count("/ad"));
        // The refused page did not count as a load.
        assertEquals(1, loads);

        server.answer("/ad", TestServer.page(server.ad("a3", "LINK"), "4", null));
        // Placing the last ad again requests once more with t2, because the refused page did not
        // advance the token.
        placer.placeAd(adjuster.getAdData(3), null, parent);
        assertEquals("t2", server.take("/ad").param("continuation_token"));
        assertTrue(TestServer.waitUntil(() -> loads == 2));
        // The accepted page was appended after the first.
        assertArrayEquals(new int[] { 1, 3, 4 },
                ((PositionAdjusterImpl) adjuster).getAdPositions());

        // That page came with no token, so placing its last ad requests nothing.
        placer.placeAd(adjuster.getAdData(4), null, parent);
        assertEquals(0, server.count("/ad"));
    }

    @Test
    public void aFailedRefreshKeepsTheAdsAndTheirNextPage() throws Exception {
        FrameLayout parent = new FrameLayout(activity);
        server.answer("/ad", TestServer.page(server.ad("a1", "LINK"), "1", "t2"));
        placer.requestAds();
        server.take("/ad");
        assertTrue(TestServer.waitUntil(() -> loads == 1));
        NamoPositionAdjuster adjuster = placer.getPositionAdjuster();

        // An empty body fails to parse as JSON.
        server.answer("/ad", "");
        placer.requestAds();
        server.take("/ad");
        server.answer("/ad", TestServer.page(server.ad("a2", "LINK"), "2", null));
        // Placing row 1, still the last ad, is repeated until the second page loads, which shows
        // that the failed refresh left the first page and its token in place.
        assertTrue(TestServer.waitUntil(() -> {
            placer.placeAd(adjuster.getAdData(1), null, parent);
            return loads == 2;
        }));
        assertArrayEquals(new int[] { 1, 2 }, ((PositionAdjusterImpl) adjuster).getAdPositions());
    }
}
