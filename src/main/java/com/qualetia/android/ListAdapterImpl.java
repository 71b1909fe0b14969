/*
 * Wraps an existing ListAdapter and mixes ads into its rows, using a PositionAdjusterImpl to map
 * between positions in the combined list and positions in the wrapped adapter. Fetching and
 * binding ads is handed to an AdPlacerImpl built on the same adjuster; when it reports loaded ads,
 * this adapter notifies its own observers and then the optional client listener. Changes in the
 * wrapped adapter are forwarded through a DataSetObserver, and every change notification first
 * clears pending impressions, so views from the old data set are not reported. Click, long click
 * and selection listeners are wrapped so the caller sees original positions and never receives ad
 * rows.
 */
package com.qualetia.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

class ListAdapterImpl<T extends ListAdapter> extends BaseAdapter implements NamoListAdapter<T> {

    /**
     * The original source of data.
     */
    private final T originalAdapter;

    /**
     * The context for this adapter.
     */
    private final Context context;

    /**
     * Handles recording and fetching data on where ads should be placed in the stream.
     */
    private final PositionAdjusterImpl adjuster;

    /**
     * Handles fetching ads for the adapter.
     */
    private final AdPlacerImpl adPlacer;

    /**
     * An optional client provided ad listener that gets called when ads arrive in the stream.
     */
    private NamoAdListener clientAdListener;

    /**
     * Creates a new instance.
     *
     * @param context an application context.
     * @param adjuster a PositionAdjuster instance to use with this adapter.
     * @param originalAdapter the adapter instance to wrap.
     * @param backendClient the network service for making ad requests.
     */
    ListAdapterImpl(Context context,
                    PositionAdjusterImpl adjuster,
                    T originalAdapter,
                    BackendClient backendClient) {
        super();
        this.context = context;
        this.adjuster = adjuster;
        this.originalAdapter = originalAdapter;

        // The ad placer shares this adjuster, so the ads it records are what getCount, getItem and
        // getView see.
        this.adPlacer = new AdPlacerImpl(this.context, this.adjuster, backendClient);

        // Notify this adapter when the original adapter changes.
        this.originalAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Routed through this class's notifyDataSetChanged, so pending impressions are
                // cleared before observers refresh.
                ListAdapterImpl.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                ListAdapterImpl.this.notifyDataSetInvalidated();
            }
        });

        // Get notified when the adPlacer inserts new ads so this adapter can notify its observers.
        adPlacer.setAdListener(new NamoAdListener() {

            @Override
            public void onAdsLoaded(NamoPositionAdjuster positionAdjuster) {
                // Observers are notified first, then the client listener if one is set.
                ListAdapterImpl.this.notifyDataSetChanged();

                if (clientAdListener != null) {
                    clientAdListener.onAdsLoaded(positionAdjuster);
                }
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        // Purge any pending impressions for the last data set so that we don't report
        // impressions for the old views.
        adPlacer.clearPendingImpressions();
        super.notifyDataSetChanged();
    }

    @Override
    public void registerAdLayout(int adLayoutId, String adViewId) {
        // Builds a SimpleAdViewBinder from the layout and view ID and registers it the same way as
        // registerAdViewBinder.
        adPlacer.registerAdViewBinder(new SimpleAdViewBinder(context, adLayoutId, adViewId));
    }

    @Override
    public void registerAdViewBinder(NamoAdViewBinder adViewBinder) {
        adPlacer.registerAdViewBinder(adViewBinder);
    }

    @Override
    public void requestAds() {
        this.requestAds(null);
    }

    @Override
    public void requestAds(NamoTargeting targeting) {
        this.adPlacer.requestAds(targeting);
    }

    @Override
    public void setAdListener(NamoAdListener listener) {
        // Only one client listener is kept; a later call replaces the earlier one.
        this.clientAdListener = listener;
    }

    @Override
    public void clearAdListener() {
        this.clientAdListener = null;
    }

    @Override
    public View placeAd(NamoAdData adData, View convertView, ViewGroup parent) {
        return adPlacer.placeAd(adData, convertView, parent);
    }

    @Override
    public void clearAd(View anyView) {
        this.adPlacer.clearAd(anyView);
    }

    @Override
    public NamoPositionAdjuster getPositionAdjuster() {
        return adjuster;
    }

    @Override
    public T getOriginalAdapter() {
        return originalAdapter;
    }

    @Override
    public int getCount() {
        // The count is one past the adjusted position of the last original item.
        return adjuster.getAdjustedPosition(originalAdapter.getCount() - 1) + 1;
    }

    @Override
    public int getViewTypeCount() {
        // Ads add one extra view type to the original adapter.
        return originalAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Ad rows use type 0 and original types move up by one, so original type 2 becomes 3 and
        // every value stays below getViewTypeCount.
        if (adjuster.isAd(position)) {
            // All ads have the same view type.
            return 0;
        } else {
            // Add one here to account for the extra view type used by all of the ads.
            return originalAdapter.getItemViewType(adjuster.getOriginalPosition(position)) + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        // A non-null AdDataImpl marks an ad row; any other row is mapped back to the wrapped
        // adapter.
        AdDataImpl adData = adjuster.getAdData(position);
        return adData != null ? adData :
            originalAdapter.getItem(adjuster.getOriginalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions in the combined list, not the wrapped adapter's IDs, so a row's ID
        // changes when ads are inserted above it.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Ad rows are always enabled; other rows use the wrapped adapter's answer.
        return adjuster.isAd(position) || originalAdapter.isEnabled(adjuster.getOriginalPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // The wrapped adapter's answer is reported, since ad rows are always enabled and add no
        // disabled row.
        return originalAdapter.areAllItemsEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdDataImpl adData = adjuster.getAdData(position);

        if (adData == null) {
            int originalPosition = adjuster.getOriginalPosition(position);
            // convertView is passed on as given; the separate view type keeps ad views from being
            // handed to the wrapped adapter.
            return originalAdapter.getView(originalPosition, convertView, parent);
        } else {
            // This position holds an ad.
            return adPlacer.placeAd(adData, convertView, parent);
        }
    }

    @Override
    public AdapterView.OnItemClickListener createWrappedClickListener(final AdapterView.OnItemClickListener originalListener) {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on ad rows are ignored, and a null original listener is allowed here; the
                // wrapped listener gets the original position but the combined-list id, which is
                // the combined position from getItemId.
                if (!adjuster.isAd(position) && originalListener != null) {
                    originalListener.onItemClick(parent, view,
                                                 adjuster.getOriginalPosition(position), id);
                }
            }
        };
    }

    @Override
    public AdapterView.OnItemLongClickListener createWrappedLongClickListener(
            final AdapterView.OnItemLongClickListener originalListener) {
        // Unlike the click wrapper, this one rejects a null listener.
        Preconditions.checkNotNull(originalListener);
        return new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (!adjuster.isAd(position)) {
                    return originalListener.onItemLongClick(parent, view,
                                                            adjuster.getOriginalPosition(position), id);
                } else {
                    // Returning true marks long clicks on ads as handled.
                    return true;
                }
            }
        };
    }

    @Override
    public AdapterView.OnItemSelectedListener createWrappedSelectedListener(
            final AdapterView.OnItemSelectedListener originalListener) {
        Preconditions.checkNotNull(originalListener);
        return new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Selecting an ad row is not reported to the wrapped listener at all, not even as
                // onNothingSelected.
                if (!adjuster.isAd(position)) {
                    originalListener.onItemSelected(parent, view,
                                                    adjuster.getOriginalPosition(position), id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                originalListener.onNothingSelected(parent);
            }
        };
    }
}
