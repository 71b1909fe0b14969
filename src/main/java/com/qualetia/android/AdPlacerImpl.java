/*
 * Places ads into list views. It fetches ads from the backend with at most one request in flight,
 * inserts the results into the position adjuster, and binds ad data to views. It also logs an
 * impression after a one-second visibility check and opens the ad's action on click. The request
 * callbacks and view code share pendingRequest, isInitialRequest, continuationToken and the
 * view-to-ad map. requestAds marks the next response as a replacement of the current ads. Placing
 * the last known ad pages in more using the saved continuation token.
 */
package com.qualetia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

class AdPlacerImpl implements NamoAdPlacer {

  protected final Context context;
  /**
   * A Handler made with the current thread's looper; delayed impression checks are posted here.
   */
  private final Handler impressionHandler;
  private final BackendClient backendClient;
  private final PositionAdjusterImpl adjuster;
  /**
   * Maps each bound view to the ad it currently shows, and the impression and click code look ads
   * up here. Keys are held weakly, so dropped views leave the map.
   */
  private final WeakHashMap<View, AdDataImpl> adDataWeakMap;
  private final AdResponseListener adResponseListener;
  private final Response.ErrorListener errorListener;
  private final AdClickListener adClickListener;

  /**
   * The single outstanding request, or null when none is in flight.
   */
  private JsonRequest pendingRequest;
  /**
   * Set by requestAds so that the next successful response replaces the existing ads instead of
   * appending to them.
   */
  private boolean isInitialRequest;
  private String continuationToken;
  private NamoTargeting continuationTargeting;
  private NamoAdViewBinder adViewBinder;
  private NamoAdListener clientAdListener;
  /**
   * Ids whose impression has been logged; entries are only ever added.
   */
  private Set<String> viewedAdIds;

  AdPlacerImpl(Context context, PositionAdjusterImpl adjuster, BackendClient backendClient) {
    this.context = context;
    this.impressionHandler = new Handler();
    this.backendClient = backendClient;
    this.adjuster = adjuster;

    // The default binder until registerAdViewBinder replaces it. Its format identifier is sent
    // with every request.
    this.adViewBinder = new SimpleAdViewBinder(context, R.layout.namo_ad_view_sample_1,
        "namo-ad-view-sample-1");

    adDataWeakMap = new WeakHashMap<>(8, 0.75f);
    viewedAdIds = new HashSet<>();
    adResponseListener = new AdResponseListener();
    errorListener = new AdResponseErrorListener();
    adClickListener = new AdClickListener();
  }

  void clearPendingImpressions() {
    impressionHandler.removeMessages(0);
  }

  @Override
  public void registerAdViewBinder(NamoAdViewBinder adViewBinder) {
    this.adViewBinder = adViewBinder;
  }

  @Override
  public void setAdListener(NamoAdListener adListener) {
    this.clientAdListener = adListener;
  }

  @Override
  public void clearAdListener() {
    this.clientAdListener = null;
  }

  @Override
  public void requestAds() {
    requestAds(null);
  }

  @Override
  public void requestAds(NamoTargeting targeting) {
    // A new request supersedes any in-flight one, which is cancelled and dropped so the
    // precondition in requestAdsInternal holds.
    if (pendingRequest != null) {
      pendingRequest.cancel();
      pendingRequest = null;
    }
    isInitialRequest = true;
    requestAdsInternal(targeting, null, 0);
    // Saved so that later pages in requestMoreAds reuse the same targeting.
    continuationTargeting = targeting;
  }

  private void requestMoreAds(int nextMinAdPosition) {
    // Paging happens only when idle and a token exists; a call made during an outstanding request
    // is ignored, not queued.
    if (pendingRequest == null && continuationToken != null) {
      requestAdsInternal(continuationTargeting, continuationToken, nextMinAdPosition);
    }
  }

  private void requestAdsInternal(NamoTargeting targeting,
      String continuationToken, int firstAdPosition) {
    Preconditions.checkState(pendingRequest == null);

    // The identity hash code of this placer is sent along as its id.
    final long placerId = System.identityHashCode(this);
    final String formatId = adViewBinder.getFormatIdentifier();
    pendingRequest = backendClient.requestAds(formatId, targeting, placerId, continuationToken,
        firstAdPosition, adResponseListener, errorListener);
  }

  @Override
  public NamoPositionAdjuster getPositionAdjuster() {
    return adjuster;
  }

  @Override
  public View placeAd(NamoAdData item, View convertView, ViewGroup parent) {
    final View view;
    if (convertView == null) {
      view = adViewBinder.createView(parent);
    } else {
      view = convertView;
    }

    AdDataImpl adData = (AdDataImpl) item;

    AdDataImpl oldAdData = adDataWeakMap.get(view);
    // Reference comparison: rebinding the same ad to the same view is skipped, so the impression
    // timer and click listener are not restarted on every bind.
    if (oldAdData != adData) {
      adDataWeakMap.put(view, adData);
      adViewBinder.bindAdData(view, adData);
      startImpressionTimer(view, adData);
      view.setOnClickListener(adClickListener);
    }

    // Check if we need to request additional ads.
    NamoAdData[] ads = adjuster.getAds();
    int lastAdIdx = ads.length - 1;
    // If the placed item is the last ad, e.g. ads at positions {3, 10, 17}, placing index 2
    // requests more starting at position 18. An empty array skips this step.
    if (lastAdIdx >= 0 && ads[lastAdIdx] == item) {
      int lastAdPos = adjuster.getAdPositions()[lastAdIdx];
      requestMoreAds(lastAdPos + 1);
    }
    return view;
  }

  @Override
  public void clearAd(View view) {
    if (view == null) {
      return;  // Ignore.
    }
    final AdDataImpl adData = adDataWeakMap.get(view);
    if (adData != null) {
      adDataWeakMap.remove(view);
    }
    // The listener is removed so that clicks on a recycled view no longer act on an ad.
    view.setOnClickListener(null);
  }

  private void startImpressionTimer(View view, final AdDataImpl adData) {
    // An ad that is already counted gets no timer.
    if (viewedAdIds.contains(adData.getId())) {
      return;
    }
    // Hold the view weakly so that a discarded view is not kept alive by the timer.
    final WeakReference<View> weakView = new WeakReference<>(view);
    // The check runs once, one second after binding. Only a later bind of this ad to a view starts
    // a new check.
    impressionHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        final View view = weakView.get();
        // A view that has been collected, or whose tree observer is no longer alive, gets no
        // impression.
        if (view == null || !view.getViewTreeObserver().isAlive()) {
          return;
        }
        if (viewedAdIds.contains(adData.getId())) {
          return;  // We have already registered an impression for the ad data item.
        }
        // Do a reverse lookup for the AdData instance associated with the view and see if
        // it still matches. NOTE: this must be done again because the view may have been re-used.
        AdDataImpl adDataRef = adDataWeakMap.get(view);
        if (adDataRef == null || !adDataRef.getId().equals(adData.getId())) {
          return;  // View no longer displays the given ad data item.
        }

        ViewParent parent = view.getParent();
        if (parent == null) {
          return;  // Means we are not yet or no longer part of the view hierarchy.
        }
        Rect visibilityRect = new Rect();
        if (!view.getGlobalVisibleRect(visibilityRect)) {
          return;  // View is not visible.
        }
        // Areas are computed in long to avoid int overflow. Example: a 1080x400 view has an area
        // of 432000; showing 200 rows (216000) passes, 199 rows fails.
        long visibleArea = (long) visibilityRect.height() * visibilityRect.width();
        long viewArea = (long) view.getHeight() * view.getWidth();
        if (visibleArea < viewArea / 2) {
          return;  // Less than half of the ad is visible.
        }

        final long placerId = System.identityHashCode(AdPlacerImpl.this);
        backendClient.logImpression(adData, placerId);
        // Recorded after logging, so pending checks for the same ad on other views stop.
        viewedAdIds.add(adData.getId());
      }
    }, 1000);
  }

  private final class AdResponseListener implements Response.Listener<AdResponse> {
    @Override
    public void onResponse(AdResponse response) {
      pendingRequest = null;
      // The first response after requestAds drops pending impression checks and current ads before
      // inserting the new ones.
      if (isInitialRequest) {
        // Clear existing ads on the initial request.
        clearPendingImpressions();
        adjuster.clearAds();
        isInitialRequest = false;
      }
      adjuster.insertAds(response.ads, response.positioning.positions);
      // Replaced on every response; a null token ends paging.
      continuationToken = response.positioning.continuationToken;
      if (clientAdListener != null) {
        clientAdListener.onAdsLoaded(adjuster);
      }
    }
  }

  private final class AdResponseErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError volleyError) {
      // Clearing this lets requestMoreAds and requestAds issue new requests after a failure.
      pendingRequest = null;
      // A failed request keeps the ads that are shown, and their continuation token still pages on.
      isInitialRequest = false;
    }
  }

  private final class AdClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Views with no mapped ad, such as those passed to clearAd, are ignored.
      AdDataImpl adData = adDataWeakMap.get(view);
      if (adData == null) {
        return;
      }
      final long placerId = System.identityHashCode(AdPlacerImpl.this);
      // The click is logged before the action URL is checked, so it is counted even when the URL
      // is null.
      backendClient.logClick(adData, placerId);

      String actionUrl = adData.getActionUrl();
      if (actionUrl == null) {
        LogHelper.w("Ad contained an empty action URL.");
        return;
      }
      NamoActionType actionType = adData.getActionType();
      // INSTALL and LINK open the URL with ACTION_VIEW, and VIDEO starts NamoAdActivity with the
      // URL in the "videoUrl" extra. Any other type does nothing beyond the logged click.
      if (actionType == NamoActionType.INSTALL || actionType == NamoActionType.LINK) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(actionUrl));
        context.startActivity(intent);
      } else if (actionType == NamoActionType.VIDEO) {
        Intent intent = new Intent(context, NamoAdActivity.class);
        intent.putExtra("videoUrl", actionUrl);
        context.startActivity(intent);
      }
    }
  }
}
