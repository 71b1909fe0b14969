/*
 * Runs the SDK as an app would and prints what a user would see, asserting nothing. It points the
 * SDK at the server named by the ad.server property and wraps 30 plain rows in the SDK's list
 * adapter. It requests ads with targeting, then scrolls one row at a time, printing each row or
 * the text and advertiser of each ad. Finally it clicks the last ad seen and prints the intent
 * that was started. It needs that server running and answering.
 */
package com.qualetia.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualetia.android.Namo;
import com.qualetia.android.NamoListAdapter;
import com.qualetia.android.NamoTargeting;
import com.qualetia.android.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part, with Robolectric as its host: a list of rows wrapped by the SDK, with ads from the
 * ad server stand-in at -Dad.server (default http://127.0.0.1:8080) between them. Run it as the
 * README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AdListExample {

    @Test
    public void showAdsInAList() throws Exception {
        // The ad.server system property names the server; without it, the default given here is
        // used.
        String server = System.getProperty("ad.server", "http://127.0.0.1:8080");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A device has an ANDROID_ID; Robolectric's has none until the host sets one.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                "example-device");

        Namo.initialize(activity, "example-app");
        Namo.setDebugPref("ad_server_url", server + "/ad");
        Namo.setDebugPref("image_server_url", server + "/img");

        List<String> rows = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            rows.add("Row " + i);
        }
        final NamoListAdapter<ArrayAdapter<String>> adapter = Namo.createListAdapter(activity,
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);

        // The targeting is sent with the ad request: gender, age and two interests.
        NamoTargeting targeting = new NamoTargeting();
        targeting.setGender(NamoTargeting.Gender.FEMALE);
        targeting.setAge(34);
        targeting.addInterest("cooking");
        targeting.addInterest("cycling");
        adapter.requestAds(targeting);

        // Scroll through the list a row at a time, as a user would, and print each row.
        View lastAdView = null;
        // The count is read again on each turn, so ads that arrive while scrolling are included.
        for (int position = 0; position < adapter.getCount(); position++) {
            list.setSelection(position);
            // A little over a second passes with each row selected, longer than the one second
            // after which ImpressionClickTest expects an impression.
            settle(Duration.ofMillis(1100));
            // getChildAt takes an index among the visible children, so the first visible position
            // is subtracted.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            // The adjuster tells ad rows apart; they use the SDK's layout with text and advertiser
            // name views.
            if (adapter.getPositionAdjuster().isAd(position)) {
                lastAdView = row;
                TextView text = row.findViewById(R.id.namo_ad_text);
                TextView name = row.findViewById(R.id.namo_advertiser_name);
                System.out.println(position + ": [ad] " + text.getText() + " - " + name.getText());
            } else {
                System.out.println(position + ": " + ((TextView) row).getText());
            }
        }

        // Click the last ad and print what it opens.
        lastAdView.performClick();
        // Settling with no extra time lets the click's request and the started activity be
        // handled.
        settle(Duration.ZERO);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("The click started " + intent.toUri(0));
    }

    /**
     * Lets the answers from the network arrive and the list lay out, then lets {@code time} pass.
     */
    private static void settle(Duration time) throws InterruptedException {
        // Thirty turns of a 10 ms sleep followed by an idle give network answers about 300 ms of
        // real time to arrive and be handled.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
