package com.qualetia.android;

import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A {@link ListAdapter} that shows the rows of an app's adapter with ads between them.
 *
 * @param <T> the type of the app's adapter.
 */
public interface NamoListAdapter<T extends ListAdapter> extends ListAdapter, NamoAdPlacer {

    /**
     * Shows ads in the layout {@code adLayoutId}, reported to the server as {@code adViewId}.
     */
    void registerAdLayout(int adLayoutId, String adViewId);

    /**
     * @return the app's adapter.
     */
    T getOriginalAdapter();

    /**
     * @return a listener that passes over ads and gives {@code originalListener} the app's rows.
     */
    AdapterView.OnItemClickListener createWrappedClickListener(
            AdapterView.OnItemClickListener originalListener);

    /**
     * @return a listener that passes over ads and gives {@code originalListener} the app's rows.
     */
    AdapterView.OnItemLongClickListener createWrappedLongClickListener(
            AdapterView.OnItemLongClickListener originalListener);

    /**
     * @return a listener that passes over ads and gives {@code originalListener} the app's rows.
     */
    AdapterView.OnItemSelectedListener createWrappedSelectedListener(
            AdapterView.OnItemSelectedListener originalListener);
}
