/*
 * Checks the list adapter that wraps an app's adapter and puts ads between its rows, and the
 * position adjuster underneath it. The first test wraps five string rows and answers three ads at
 * positions 0, 3 and 9. It then checks counts, items, view types, views, registered ad layouts,
 * change notices and the wrapped click listeners. The second test drives PositionAdjusterImpl
 * directly, mapping positions both ways across two pages of ads and after clearing them.
 */
package com.qualetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DataSetObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void wrapsTheAppsAdapterWithAdsBetweenItsRows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.initialize(activity);
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e")));
        NamoListAdapter<ArrayAdapter<String>> adapter = Namo.createListAdapter(activity, rows);
        // A one-element array lets the anonymous observer count notices from a local variable.
        int[] changes = new int[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        server.answer("/ad", TestServer.page(server.ad("a1", "LINK") + "," + server.ad("a2", "LINK")
                + "," + server.ad("a3", "LINK"), "0,3,9", null));
        adapter.requestAds();
        // take proves the request went out; the observer must then see exactly one change, sent
        // when the ads arrive.
        assertNotNull(server.take("/ad"));
        assertTrue(TestServer.waitUntil(() -> changes[0] == 1));

        // Rows: ad, a, b, ad, c, d, e; the ad at 9 stands after the app's rows.
        assertSame(rows, adapter.getOriginalAdapter());
        // Five rows plus the ads at 0 and 3 give 7; position 9 lies past the end, so that ad is
        // not counted.
        assertEquals(7, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof NamoAdData);
        assertEquals("c", adapter.getItem(4));
        // Two types: ads report type 0, and the ArrayAdapter's single row type shows up as 1.
        assertEquals(2, adapter.getViewTypeCount());
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals(1, adapter.getItemViewType(6));
        // Ad rows stay enabled, so the list lets them be clicked.
        assertTrue(adapter.isEnabled(3));
        ListView list = new ListView(activity);
        // Position 6 maps back to row 4, so its view comes from the ArrayAdapter itself.
        assertEquals("e", ((TextView) adapter.getView(6, null, list)).getText().toString());
        assertNotNull(adapter.getView(3, null, list).findViewById(R.id.namo_ad_text));

        int[] layouts = { R.layout.namo_ad_view_sample_1, R.layout.namo_ad_view_sample_2,
                R.layout.namo_ad_view_sample_3, R.layout.namo_ad_view_sample_4, R.layout.namo_ad_view_sample_5 };
        // Each registered layout must still hold the ad text view, so an ad view can be built from
        // it.
        for (int layout : layouts) {
            adapter.registerAdLayout(layout, "sample-" + layout);
            assertNotNull(adapter.getView(3, null, list).findViewById(R.id.namo_ad_text));
        }
        adapter.requestAds();
        // The next request names the most recently registered layout as its format_type.
        assertEquals("sample-" + layouts[4], server.take("/ad").param("format_type"));

        // ArrayAdapter.add notifies its observers, and the wrapper passes the notice on: a second
        // change, and six rows plus two ads give 8.
        rows.add("f");
        assertEquals(2, changes[0]);
        assertEquals(8, adapter.getCount());

        List<Integer> clicked = new ArrayList<>();
        AdapterView.OnItemClickListener click = adapter.createWrappedClickListener(
                (parent, view, position, id) -> clicked.add(position));
        // Position 0 is an ad, so the app's listener is not called; position 4 reaches it as row
        // 2.
        click.onItemClick(list, null, 0, 0);
        click.onItemClick(list, null, 4, 4);
        AdapterView.OnItemLongClickListener longClick = adapter.createWrappedLongClickListener(
                (parent, view, position, id) -> clicked.add(position) && false);
        // A long click on the ad at 3 returns true without calling the app; at 1 the app gets row
        // 0, and its false is returned.
        assertTrue(longClick.onItemLongClick(list, null, 3, 3));
        assertFalse(longClick.onItemLongClick(list, null, 1, 1));
        assertEquals(Arrays.asList(2, 0), clicked);
    }

    @Test
    public void positionsMapAroundAdsBeforeBetweenAndAfterTheRows() {
        PositionAdjusterImpl adjuster = new PositionAdjusterImpl();
        // AdDataImpl.Builder is given null and used only to make ads that are told apart by
        // identity.
        AdDataImpl first = new AdDataImpl.Builder(null).setId("first").create();
        AdDataImpl[] page = { first, new AdDataImpl.Builder(null).create(),
                new AdDataImpl.Builder(null).create() };
        // The app's rows 0 to 3 stand at 1, 2, 4 and 5.
        adjuster.insertAds(page, new int[] { 0, 3, 6 });
        assertSame(first, adjuster.getAdData(0));
        assertNull(adjuster.getAdData(1));
        assertFalse(adjuster.isAd(5));
        // Negative positions pass through unchanged.
        assertEquals(-1, adjuster.getAdjustedPosition(-1));
        assertEquals(1, adjuster.getAdjustedPosition(0));
        assertEquals(4, adjuster.getAdjustedPosition(2));
        assertEquals(5, adjuster.getAdjustedPosition(3));
        // Row 4 comes after the ad at 6, so it maps to 7; mapping back, 4 gives row 2 and 7 gives
        // row 4.
        assertEquals(7, adjuster.getAdjustedPosition(4));
        assertEquals(2, adjuster.getOriginalPosition(4));
        assertEquals(4, adjuster.getOriginalPosition(7));

        // A second page is appended after the first.
        adjuster.insertAds(new AdDataImpl[] { new AdDataImpl.Builder(null).create() }, new int[] { 8 });
        // The second page's one ad is added to the first three, and its position 8 also moves rows
        // 5 and 6 to 9 and 10.
        assertEquals(4, adjuster.getAds().length);
        assertTrue(adjuster.isAd(8));
        assertEquals(10, adjuster.getAdjustedPosition(6));
        assertEquals(6, adjuster.getOriginalPosition(10));

        // Once the ads are cleared, positions map to themselves.
        adjuster.clearAds();
        assertFalse(adjuster.isAd(0));
        assertEquals(3, adjuster.getAdjustedPosition(3));
    }
}
