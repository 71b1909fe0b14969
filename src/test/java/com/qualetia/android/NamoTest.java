/*
 * Checks that an ad placer asks the ad server for ads only after the SDK is initialized and while
 * it is active. The request must carry the app id, the device's ANDROID_ID and a test-mode flag.
 * The server rule clears the SDK's backend client and sets the device id before each test, so
 * initialization state from one test does not carry over to the next.
 */
package com.qualetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamoTest {

    @Rule
    public final TestServer server = new TestServer();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void initializedPlacerRequestsAdsWithAppIdAndTestMode() throws Exception {
        Namo.initialize(activity, "app-42");
        // With this device's id among the test devices, its requests carry test_mode 1.
        Namo.setTestDevices(false, TestServer.DEVICE_ID);
        // The URL starts as an https one; the debug pref then points it at this test's server.
        assertTrue(Namo.getDebugPref("ad_server_url").startsWith("https://"));
        Namo.setDebugPref("ad_server_url", server.url("/ad"));
        assertTrue(Namo.isActive());
        assertEquals(server.url("/ad"), Namo.getDebugPref("ad_server_url"));

        Namo.createAdPlacer(activity).requestAds();

        TestServer.Recorded request = server.take("/ad");
        assertNotNull(request);
        assertEquals("/ad", request.path);
        assertEquals("app-42", request.param("app_id"));
        assertEquals(TestServer.DEVICE_ID, request.param("android_id"));
        assertEquals("1", request.param("test_mode"));
    }

    @Test
    public void noRequestBeforeInitializeOrWhileInactive() throws Exception {
        // The placer is made before initialize; the server URL is set anyway, so an absent request
        // cannot be blamed on a wrong URL.
        NamoAdPlacer early = Namo.createAdPlacer(activity);
        Namo.setDebugPref("ad_server_url", server.url("/ad"));
        final boolean[] loaded = new boolean[1];
        early.setAdListener(adjuster -> loaded[0] = true);
        early.requestAds();
        // take waits two seconds and returns null because no request arrives.
        assertNull(server.take("/ad"));

        Namo.initialize(activity, "app-42");
        // Even when initialized, an inactive SDK sends no request, and the placer's listener never
        // fires.
        Namo.setActive(false);
        assertFalse(Namo.isActive());
        NamoAdPlacer inactive = Namo.createAdPlacer(activity);
        inactive.setAdListener(adjuster -> loaded[0] = true);
        inactive.requestAds();
        assertNull(server.take("/ad"));
        assertFalse(loaded[0]);
    }
}
