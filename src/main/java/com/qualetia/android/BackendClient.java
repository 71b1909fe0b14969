/*
 * Builds and sends ad requests and impression or click tracking calls over one Volley request
 * queue, and loads ad images into image views through a Volley image loader backed by an in-memory
 * bitmap cache. Every outgoing request starts with the device, app and per-view parameters from
 * appendCommonParams, which also advances a global and a per-view sequence counter, so each
 * logInteraction or requestAds call uses one number of each. Requests go out only after
 * setApplicationId has set a non-null value and setActive(true) has been called; otherwise
 * tracking calls are dropped and ad requests fail through the error listener. Ad responses are
 * parsed into AdDataImpl objects whose positions must strictly increase. Layout information
 * recorded by logLayoutInfo is sent once, with the next tracking call.
 */
package com.qualetia.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BackendClient class handles all of the communication with the external
 * Namo services. This includes the ad server and the image server.
 */
class BackendClient {

    /**
     * A {@code SimpleDateFormat} instance to format date time for ad requests to the Namo server.
     */
    private final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");

    /**
     * A {@code SimpleDateFormat} instance to format dates for ad requests to the Namo server.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy'-'MM'-'dd");

    /**
     * An application context for this application.
     */
    private final Context appContext;

    /**
     * The {@code RequestQueue} that volley will use to send ad requests.
     */
    private final RequestQueue requestQueue;

    /**
     * The {@code ImageLoader} that volley will use to fetch ad images.
     */
    private final ImageLoader volleyImageLoader;

    /**
     * Tracks image requests going to each image view. This is used to stop any pending requests
     * if the view is recycled for displaying another ad.
     */
    private final WeakHashMap<ImageView, ImageLoader.ImageContainer> imageRequestContainers;

    /**
     * The device ID assigned by the Android system.
     */
    private final String deviceId;

    /**
     * The device ID as an SHA-1 encoded string.
     */
    private final String deviceIdSha1;

    /**
     * Stores whether or not this app is running in an emulator.
     */
    private final boolean isEmulator;

    /**
     * Stores devices that have been flagged as "test" devices.
     */
    private HashSet<String> testDeviceIds;

    /**
     * Stores whether or not any emulator is marked as a test device.
     */
    private boolean isEmulatorInTestMode;

    /**
     * Stores the URL prefix to use when making ad requests.
     */
    private String adServerUrl = "https://r.adserver.example/ad";

    /**
     * Stores the URL prefix to use when downloading images.
     */
    private String imageServerUrl = "https://i.adserver.example";

    /**
     * The version of the SDK (this gets sent with every request).
     */
    private final String sdkVersion;

    /**
     * The millisecond timestamp when this SDK was initialized (used to track time between events).
     */
    private final long startTimeMillis;

    /**
     * The app ID from the Android Market.
     */
    private final String marketAppId;

    /**
     * The human readable app version from the Android Market.
     */
    private final String marketAppVersion;

    /**
     * The sequence number for requests.
     */
    private int sequenceNum;

    /**
     * Simple user info string.
     */
    private final String userInfo;

    /**
     * The network carrier (e.g. AT&T).
     */
    private final String carrier;

    /**
     * The application's ID, sent to the backend with every request.
     */
    private String applicationId;

    /**
     * When false, this {@code BackendClient} instance is not active and should not make
     * any ad requests.
     */
    private boolean isActive;

    /**
     * Contains information about text views in the current layout. This is sent to the server on
     * the next impression or click request.
     */
    private JSONObject layoutTextInfo;

    /**
     * Stores data about the currently active view. This is sent to the server in all requests.
     */
    private ViewInfo currentViewInfo;

    /**
     * This class tracks state information about the currently active view: a unique identifier,
     * start time, and request sequence number.
     */
    private class ViewInfo {

        /**
         * A unique ID of the view.
         */
        final long id;

        /**
         * The epoch millisecond timestamp when this {@code ViewInfo} instance was created.
         */
        final long startTimeMillis;

        /**
         * The number of requests sent for the current view.
         */
        int sequenceNum;

        /**
         * Creates a new instance.
         *
         * @param id the unique ID of the current view.
         * @param startTimeMillis the timestamp this instance was created.
         */
        ViewInfo(long id, long startTimeMillis) {
            this.id = id;
            this.startTimeMillis = startTimeMillis;
            // A ViewInfo is replaced whenever appendCommonParams sees a different view ID, so the
            // per-view sequence restarts at zero for each new view while the outer sequenceNum
            // keeps counting.
            sequenceNum = 0;
        }
    }

    /**
     * Creates a new instance.
     *
     * @param appContext an application context.
     */
    BackendClient(Context appContext) {
        this.appContext = appContext;
        // Captured once here; appendCommonParams reports the seconds elapsed since this moment on
        // every request.
        startTimeMillis = System.currentTimeMillis();

        // The device ID also serves as a key for us to see if a device is a "test device."
        deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // sha1 returns null if the SHA-1 algorithm is unavailable, which would leave this field
        // null.
        deviceIdSha1 = sha1(deviceId);

        // Check if this is an emulator.
        isEmulator = "google_sdk".equals(Build.PRODUCT) ||
                "sdk".equals(Build.PRODUCT) ||
                "sdk_x86".equals(Build.PRODUCT);
        // Starts empty, so until setTestDevices is called a physical device is never in test mode,
        // and an emulator is in test mode only through isEmulatorInTestMode, which starts as
        // false.
        testDeviceIds = new HashSet<String>();

        // The log either says an emulator was detected or prints the raw device ID that the
        // developer must pass when listing test devices.
        if (isEmulator) {
            LogHelper.i("The Namo SDK was initialized. It appears you are running in an emulator.");
        } else {
            LogHelper.i("The Namo SDK was initialized. Use Namo.setTestDevices(true, \"%s\"); to enable Test Mode.", deviceId);
        }

        // The package name serves as the store app ID and is also the key used below to look up
        // the version name.
        marketAppId = appContext.getPackageName();
        // Falls back to an empty string when the package info cannot be read.
        marketAppVersion = getMarketAppVersion(appContext, marketAppId);
        sdkVersion = appContext.getResources().getString(R.string.namo_version);
        sequenceNum = 0;
        // userInfo is fixed to an empty string and is sent unchanged as the USER_INFO parameter of
        // every request.
        userInfo = "";
        // Read once at construction, so every later ad request sends this same carrier name.
        carrier = getCarrier(appContext);

        // All of our requests will go through this request queue; it is started and stopped
        // by setActive().
        requestQueue = Volley.newRequestQueue(appContext);

        // Images are cached in memory by BitmapMemCache and fetched through the same queue as ad
        // requests, so stopping the queue in setActive(false) also pauses image downloads.
        ImageLoader.ImageCache imageCache = new BitmapMemCache();
        volleyImageLoader = new ImageLoader(requestQueue, imageCache);
        // Weak keys let an ImageView that nothing else references drop out of the map together
        // with its request container.
        imageRequestContainers = new WeakHashMap<ImageView, ImageLoader.ImageContainer>();
    }

    /**
     * Attempts to get the version from the market application's package information.
     *
     * @param context an application context.
     * @param marketAppId the application's ID from the android package.
     * @return the version name according to the market or an empty string if there is
     * no version information.
     */
    private String getMarketAppVersion(Context context, String marketAppId) {
        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            packageInfo = context.getPackageManager().getPackageInfo(marketAppId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.w("Unable to read package version");
        }
        // packageInfo stays null only when the lookup threw.
        if (packageInfo != null) {
            return packageInfo.versionName;
        } else {
            return "";
        }
    }

    /**
     * Sets the application ID that is sent with every request.
     *
     * @param applicationId a unique ID associated with this application.
     */
    void setApplicationId(String applicationId) {
        // Until this is non-null, logInteraction returns silently and requestAds reports a missing
        // application ID error.
        this.applicationId = applicationId;
    }

    /**
     * Gets the name of the carrier for this device (e.g. "AT&T").
     *
     * @param context an application context to access the system's telephony information.
     * @return a string representing the name of the carrier. Or an empty string if this
     * data is not available.
     */
    private String getCarrier(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Returns the name of the network operator that the telephony service reports.
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Called to either activate or deactivate this backend client. If not active, no requests
     * will be made.
     *
     * @param isActive either true or false depending on if ad requests should be allowed.
     */
    void setActive(boolean isActive) {
        // isActive is also checked by logInteraction and requestAds, so a deactivated client
        // refuses new requests and also halts the queue that would process requests already
        // queued.
        this.isActive = isActive;

        // We stop processing requests when the SDK is marked as inactive.
        if (isActive) {
            requestQueue.start();
        } else {
            requestQueue.stop();
        }
    }

    /**
     * @return true if this instance will attempt to fetch ads.
     */
    boolean getActive() {
        return isActive;
    }

    /**
     * Logs an event on the Namo server that an {@code ad} was displayed to the user. This is
     * used for campaign tracking.
     *
     * @param ad the {@link AdDataImpl} that is visible to the user.
     * @param viewId the unique ID of the current view.
     */
    void logImpression(final AdDataImpl ad, long viewId) {
        // Delegates to logInteraction with the ad's impression tracking URL; that call is also
        // where any pending layout info is attached.
        logInteraction(ad.getImpressionTrackingUrl(), viewId);
    }

    /**
     * Logs an event on the Namo server that an {@code ad} was clicked. This is used for campaign
     * tracking.
     *
     * @param ad the {@link AdDataImpl} that was clicked.
     * @param viewId the unique ID of the current view.
     */
    void logClick(final AdDataImpl ad, long viewId) {
        // Follows the same path as logImpression; only the target URL differs.
        logInteraction(ad.getClickTrackingUrl(), viewId);
    }

    /**
     * Logs layout information about a TextView specified by a {@code fieldType} so
     * that the server has awareness of the layout used by the app. The information is sent
     * with the next impression or click request.
     *
     * @param fieldType the NamoAdField type that identifies the field we are describing.
     * @param adId the ID of the ad shown in the view.
     * @param emCount the number of ems the textview can hold.
     * @param tv the {@link TextView} that this is for.
     */
    void logLayoutInfo(String fieldType, String adId, int emCount, TextView tv) {
        // A new object replaces any layout info not yet sent, so only the most recently described
        // text view reaches the server.
        JSONObject textViewJson = new JSONObject();
        try {
            textViewJson.put("field_type", fieldType);
            textViewJson.put("ad_id", adId);
            textViewJson.put("em_count", emCount);
            // FormatSerializer adds the text view's formatting properties to the same object.
            FormatSerializer.appendTextViewProps(textViewJson, tv);
        } catch (JSONException e) {
            LogHelper.w("Unable to send text view formatting information to the server.");
        }
        // This assignment runs even after a JSONException, so the keys put before the failure are
        // still stored and sent.
        layoutTextInfo = textViewJson;
    }

    /**
     * Sends an interaction event (e.g. impression or click) to the Namo server.
     *
     * @param trackingUrl the URL to use for the interaction.
     * @param viewId a unique ID associated with the current view that is sending information.
     */
    private void logInteraction(String trackingUrl, long viewId) {
        // The call is dropped without any error callback, unlike requestAds, which reports these
        // same conditions to its listener.
        if (applicationId == null || !isActive) {
            // The SDK was never initialized or it's currently deactivated.
            return;
        }

        RequestParams params = new RequestParams();
        // Must run before the request is built, because it advances both sequence counters and may
        // start a new ViewInfo for viewId.
        appendCommonParams(params, viewId);

        // Send up any layout info recorded since the last interaction.
        appendLayoutInfoParams(params);

        // The response body is ignored: success is only logged, and failures go to
        // defaultErrorListener, which also only logs.
        Response.Listener<JSONObject> logOnly = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogHelper.d("Logged an impression");
            }
        };

        // The tracking URL comes from the ad itself, not from adServerUrl, so overriding the ad
        // server through setDebugPref does not redirect tracking calls.
        JsonRequest request = new JsonRequest(trackingUrl, params, logOnly, defaultErrorListener);
        requestQueue.add(request);
    }

    /**
     * Sends a non-blocking request for ads to the ad server.
     *
     * @param formatType the type of server response that should be returned.
     * @param targeting optional targeting information to support more granular ad placements.
     * @param viewId the unique ID of the current activity (for tracking).
     * @param continuationToken a token from a prior ad request to use in paging ad requests.
     * @param minPosition the minimum position allowed for the returned ads; used to validate the
     * server response.
     * @param successListener a callback that is invoked if the server responds with ad data. The
     * ad data is passed as the first parameter.
     * @param errorListener a callback that will be notified if at any time an error occurs. It is
     * always safe to pass null here and instead use a {@link NamoAdListener}.
     */
    JsonRequest requestAds(
            String formatType,
            NamoTargeting targeting,
            long viewId,
            String continuationToken,
            final int minPosition,
            final Response.Listener<AdResponse> successListener,
            Response.ErrorListener errorListener) {
        // A Handler created with no arguments binds to the calling thread's Looper, so this method
        // must be called on a thread that has one, and every error callback is delivered on that
        // thread.
        final Handler handler = new Handler();

        final Response.ErrorListener finalErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Posting instead of calling directly means even the early failures below reach
                // the listener after requestAds has already returned null.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The default listener always logs first; the caller's listener is
                        // optional.
                        defaultErrorListener.onErrorResponse(error);
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                });
            }
        };

        // Neither early failure queues a request or uses a sequence number; the caller gets null
        // now and the error later.
        if (applicationId == null) {
            LogHelper.w(
                    "The Namo SKD does not have a valid application. Did you forget to " +
                    "call Namo.initialize in your onCreate() method.");
            finalErrorListener.onErrorResponse(new VolleyError("Missing application ID"));
            return null;
        } else if (!isActive) {
            LogHelper.w(
                    "The Namo SDK is currently deactivated." +
                    " If you intentionally set it to inactive and wish to get rid of this log " +
                    "message, you can check Namo.isActive before  requesting ads.");
            finalErrorListener.onErrorResponse(new VolleyError("Deactivated SDK"));
            return null;
        }

        // Common parameters come first, then ad-specific ones; targeting is optional and adds
        // nothing when null.
        RequestParams params = new RequestParams();
        appendCommonParams(params, viewId);
        appendRequestParams(params, formatType, continuationToken);
        if (targeting!= null) {
            appendTargetingParams(params, targeting);
        }

        // We alter the listener here and parse the raw response from the server into an AdResponse.
        Response.Listener<JSONObject> wrappedOnResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                AdResponse adResponse;
                try {
                    // minPosition is captured final, so each response is checked against the
                    // minimum that was passed when the request was made.
                    adResponse = adResponseFromJson(response, minPosition);
                } catch (ParseError e) {
                    // We got back an invalid JSON response, report the error.
                    finalErrorListener.onErrorResponse(e);
                    return;
                }
                // successListener is called with no null check, so callers must always pass one;
                // unlike errors, it runs on the thread Volley uses for response delivery, not
                // through the Handler.
                successListener.onResponse(adResponse);
            }
        };

        // Ad requests always go to adServerUrl, which setDebugPref can redirect.
        JsonRequest request = new JsonRequest(adServerUrl, params, wrappedOnResponseListener,
                finalErrorListener);

        // Queue the request with Volley.
        requestQueue.add(request);
        // The returned object is the request that was queued; null is returned only for the two
        // early failures above.
        return request;
    }

    /**
     * Requests and displays an image in a particular {@code ImageView}.
     * @param imageUrl the URL to fetch the image from.
     * @param imageView the view to display it in.
     * @param placeholderResId the resource ID for a placeholder image which will be
     *                         displayed while loading.
     * @param errorResId the resource ID for an image which will be displayed in the
     *                   event of an error.
     */
    void fetchSizedImage(String imageUrl,
                                final ImageView imageView,
                                final int placeholderResId,
                                final int errorResId) {
        // The map holds at most one container per view; comparing its URL lets a recycled view
        // either keep its current load or drop it.
        final ImageLoader.ImageContainer oldRequestContainer = imageRequestContainers.get(imageView);
        final String oldUrl = oldRequestContainer == null ? null : oldRequestContainer.getRequestUrl();
        if (oldUrl != null) {
            if (oldUrl.equals(imageUrl)) {
                // We already have a request going for this view and the older one was for the same
                // URL as the new one. There is no need to move forward.
                return;
            } else {
                // A previous request is in progress and it is no longer needed, we'll terminate
                // it.
                oldRequestContainer.cancelRequest();
                imageRequestContainers.remove(imageView);
            }
        }

        // We'll use the view to hold the placeholder for now.
        imageView.setImageResource(placeholderResId);

        // A null or empty URL leaves only the placeholder and records no container, so the next
        // call for this view starts fresh.
        if(TextUtils.isEmpty(imageUrl)) {
            return;
        }

        // The listener holds the view only weakly, so a pending download does not keep a discarded
        // view alive.
        final WeakReference<ImageView> imageViewRef = new WeakReference<ImageView>(imageView);

        // ImageLoader.get can call the listener before it returns, for example when the bitmap is
        // already cached; the boolean argument is true in that case.
        final ImageLoader.ImageContainer requestContainer = volleyImageLoader.get(imageUrl, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean noRequest) {
                final ImageView actualView = imageViewRef.get();
                // Volley first answers without a bitmap while it fetches; the placeholder stays.
                if (actualView == null || response.getBitmap() == null) {
                    return;
                } else {
                    imageRequestContainers.remove(actualView);
                }

                // A bitmap delivered during the get call is shown directly; one that arrives later
                // from the network is cross-faded in over the placeholder.
                if (noRequest) {
                    actualView.setImageBitmap(response.getBitmap());
                } else {
                    CrossFadeDrawable.setBitmap(actualView, response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                final ImageView actualView = imageViewRef.get();
                if (actualView == null) {
                    return;
                } else {
                    imageRequestContainers.remove(actualView);
                }
                // On failure, the error image replaces the placeholder.
                actualView.setImageResource(errorResId);
            }
        });

        // Recorded after get returns, so the next call for this view can compare URLs or cancel
        // this load.
        imageRequestContainers.put(imageView, requestContainer);
    }

    /**
     * Returns an SHA-1 hashed string.
     *
     * @param input the string to hash.
     * @return a hex value of {@code input}.
     */
    private String sha1(String input)  {
        MessageDigest mDigest;
        try {
            // If the algorithm is missing, the method returns null instead of throwing.
            mDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        mDigest.reset();
        // getBytes uses the platform default charset.
        byte[] result = mDigest.digest(input.getBytes());
        StringBuilder hexBuilder = new StringBuilder();
        // SHA-1 yields 20 bytes, so the pattern becomes %040X: 40 uppercase hex digits with
        // leading zeros kept.
        hexBuilder.append("%0").append(result.length * 2).append("X");
        // Signum 1 makes BigInteger read the bytes as unsigned, so a digest whose first byte has
        // its high bit set does not format as negative; the zero padding restores the width lost
        // when the digest starts with zero bytes.
        return String.format(hexBuilder.toString(), new BigInteger(1, result));
    }
    /**
     * Takes a JSON response from the ad server and converts it into a instance of {@link AdResponse}. The appropriate
     * fields are coerced into the right text, etc.
     *
     * @param response the JSONObject ad response from the server.
     * @param minPosition the minimum position in the sequential client stream that this ad can
     *                    be in. The server should determine positions appropriately, but this
     *                    value can be used as a hint to determine if the server responded in error.
     * @return an AdResponse with ads and positions.
     */
    private AdResponse adResponseFromJson(JSONObject response, int minPosition) throws ParseError  {
        try {
            // A missing ads, positioning or positions entry throws JSONException, which becomes a
            // ParseError below; only the continuation token is optional, and it is null when
            // absent.
            JSONArray adDataArray = response.getJSONArray("ads");
            JSONObject positioningJson = response.getJSONObject("positioning");
            JSONArray positionsArray = positioningJson.getJSONArray("positions");
            String continuationToken = positioningJson.optString("continuation_token", null);
            int numAds = adDataArray.length();

            // Each ad is paired with the position at the same index, so the two arrays must be the
            // same length.
            if (numAds != positionsArray.length()) {
                throw new ParseError(new Exception("Ad position mismatch with number of ads"));
            }

            AdDataImpl[] adDataFetched = new AdDataImpl[numAds];
            int[] adPositions = new int[numAds];
            for (int i = 0; i < adDataFetched.length; i++) {
                final int nextMinPosition = positionsArray.getInt(i);
                // Positions must strictly increase and start at or above the requested minimum:
                // with minPosition 3, positions [3, 5, 9] pass (the floor becomes 4, then 6, then
                // 10), while [3, 3] fails on the second entry.
                if (nextMinPosition < minPosition) {
                    throw new ParseError(new Exception("Ad positions not in sequential order"));
                }
                minPosition = nextMinPosition + 1;
                final JSONObject adData = adDataArray.getJSONObject(i);
                adDataFetched[i] = adFromJson(adData);
                // Positions are stored as the server sent them; minPosition is used only to check
                // them.
                adPositions[i] = nextMinPosition;
            }
            final AdResponse.Positioning positioning = new AdResponse.Positioning(adPositions, continuationToken);
            return new AdResponse(adDataFetched, positioning);
        } catch (JSONException e) {
            // Any missing or wrongly typed field, including a non-object entry in ads, becomes one
            // ParseError for the caller's error path.
            throw new ParseError(e);
        }
    }

    /**
     * Takes a JSON object from the ad server and converts it into a instance of {@link com.qualetia.android.AdDataImpl}
     * object. The appropriate fields are coerced into primitive fields, etc.
     * @param obj the JSONObject ad from the server.
     * @return an AdDataImpl instance.
     */
    private AdDataImpl adFromJson(JSONObject obj) {
        AdDataImpl.Builder adBuilder = new AdDataImpl.Builder(this);
        // optString returns an empty string for an absent key, so every value passed to the
        // builder here is non-null even when the server leaves a field out.
        adBuilder.setId(obj.optString("ad_id"))
                .setAdvertiserName(obj.optString("advertiser_name"))
                .setAdvertiserLogoUrl(obj.optString("advertiser_logo"))
                .setShortText(obj.optString("ad_short_text"))
                .setMediumText(obj.optString("ad_medium_text"))
                .setLongText(obj.optString("ad_long_text"))
                .setImageUrl(obj.optString("ad_image"))
                .setImageMetadata(obj.optString("ad_image_metadata"))
                .setClickTrackingUrl(obj.optString("click_url"))
                .setClickTargetUrl(obj.optString("click_target"))
                .setImpressionTrackingUrl(obj.optString("impression_url"));

        String actionType = obj.optString("action_type");
        // An absent action_type reaches Enums.valueIfPresent as an empty string.
        adBuilder.setActionType(Enums.valueIfPresent(NamoActionType.class, actionType));

        return adBuilder.create();
    }

    /**
     * Checks if the device is in test mode. In test mode, a set of test ads should be returned.
     * In production mode, only real ads should be returned.
     *
     * @return true if the device is considered test device.
     */
    private boolean isInTestMode() {
        // Emulators ignore the device ID list and use only the emulator flag; physical devices are
        // matched by their raw, unhashed device ID, the same value logged at construction.
        if (isEmulator) {
            return isEmulatorInTestMode;
        }
        else {
            return testDeviceIds.contains(deviceId);
        }
    }

    /**
     * Adds the common JSON parameters to {@code params}. This method also updates the
     * sequence numbers.
     *
     * @param params a RequestParams instance that will be added to.
     * @param viewId a unique ID we'll provide to associate with this view request.
     */
    private void appendCommonParams(RequestParams params, long viewId) {
        // Make sure we have valid view data before appending any params.
        final long now = System.currentTimeMillis();
        // A new ViewInfo is made only when the view ID changes: two requests for view 7 followed
        // by one for view 8 send global sequences 0, 1, 2 and view sequences 0, 1, 0.
        if (currentViewInfo == null || currentViewInfo.id != viewId) {
            currentViewInfo = new ViewInfo(viewId, now);
        }
        // applicationId is non-null here because both callers return early when it is null.
        params.put(Urls.Param.APP_ID, applicationId);
        params.put(Urls.Param.ANDROID_ID, deviceId);
        // Evaluated for each request, so a setTestDevices call takes effect on the next request.
        params.put(Urls.Param.TEST_MODE, isInTestMode() ? "1" : "0");

        params.put(Urls.Param.MARKET_APP_ID, marketAppId);

        params.put(Urls.Param.APP_VERSION, marketAppVersion);
        params.put(Urls.Param.USER_INFO, userInfo);
        // Post-increment sends the current value, so the client's first request sends 0.
        params.put(Urls.Param.SEQUENCE, Long.toString(sequenceNum++));
        // The connection type is read fresh on every request rather than stored once like the
        // carrier.
        params.put(Urls.Param.CONNECTION_TYPE, Connectivity.getConnectionType(appContext).toUrlString());

        params.put(Urls.Param.SDK_VERSION, sdkVersion);
        // The quoted Z in the pattern is a literal letter, so this is local time in the device's
        // default zone followed by the letter Z, not a zone offset.
        params.put(Urls.Param.LOCAL_TIME, dateTimeFormatter.format(new Date(now)));
        // Elapsed milliseconds are divided by 1000 as a double, so 1500 ms is sent as 1.5.
        params.put(Urls.Param.TIME_SINCE_APP_OPENED,
                Double.toString((now - startTimeMillis) / (double) 1000));
        params.put(Urls.Param.VIEW_ID, Long.toString(currentViewInfo.id));
        params.put(Urls.Param.VIEW_SEQUENCE,
                Integer.toString(currentViewInfo.sequenceNum++));
        // Measured from the creation of this view's ViewInfo, which happens on the first request
        // for that view, so that first request always sends 0.0.
        params.put(Urls.Param.TIME_SINCE_VIEW_OPENED,
                Double.toString((now - currentViewInfo.startTimeMillis) / (double) 1000));
    }

    /**
     * Adds the layout information (if any) to {@code params}. See {@link #logLayoutInfo}.
     *
     * @param params a RequestParams instance that will be added to.
     */
    private void appendLayoutInfoParams(RequestParams params) {
        // Layout info is attached to at most one request, the first tracking call after
        // logLayoutInfo, because only logInteraction calls this method.
        if (layoutTextInfo != null) {
            params.put(Urls.Param.LAYOUT_TEXT_INFO, layoutTextInfo.toString());
            // Clear this value because it is already sent.
            layoutTextInfo = null;
        }
    }

    /**
     * Adds the request specific parameters to {@code params}. This should only be appended to
     * a RequestParams instance that will be used for an ad request.
     *
     * @param params a RequestParams instance that will be added to.
     * @param formatType the requested format of an ad.
     * @param continuationToken the continuation token to send, if any.
     */
    private void appendRequestParams(RequestParams params,
                                     String formatType,
                                     String continuationToken) {
        // Screen size is queried on every ad request rather than stored.
        final Point screenSize = Screen.getScreenSize(appContext);
        params.put(Urls.Param.CONTINUATION_TOKEN, continuationToken);
        params.put(Urls.Param.FORMAT_TYPE, formatType);
        // The carrier is sent only with ad requests, not with tracking calls.
        params.put(Urls.Param.CARRIER, carrier);
        params.put(Urls.Param.SCREEN_WIDTH, Integer.toString(screenSize.x));
        params.put(Urls.Param.SCREEN_HEIGHT, Integer.toString(screenSize.y));
    }

    /**
     * Adds targeting parameters to the given {@link RequestParams} object if they are defined.
     *
     * @param params the object to add to.
     * @param targeting an {@link NamoTargeting} object that defines the targeting parameters.
     */
    private void appendTargetingParams(RequestParams params, NamoTargeting targeting) {
        // Append basic profile information.
        params.put(Urls.Param.GENDER, targeting.getGender().toString());
        // Gender, education and relationship status are always sent in their string form, while
        // age and birthday below are skipped when they hold their unset values.
        params.put(Urls.Param.EDUCATION, targeting.getEducation().toString());
        params.put(Urls.Param.RELATION_STATUS, targeting.getRelationshipStatus().toString());
        // -1 marks an unset age, so no AGE parameter is sent for it.
        if (targeting.getAge() != -1) {
            params.put(Urls.Param.AGE, Integer.toString(targeting.getAge()));
        }
        params.put(Urls.Param.SEARCH_TERMS, targeting.getSearchTerms());
        if (targeting.getBirthDay() != NamoTargeting.NO_BIRTHDAY) {
            // dateFormatter gives a four-digit year, a two-digit month and a two-digit day joined
            // by hyphens, with no time part.
            params.put(Urls.Param.BIRTHDAY, dateFormatter.format(targeting.getBirthDay()));
        }
        // Appends all application defined interests (with repeated key values).
        params.putRepeatable(Urls.Param.INTEREST, targeting.getInterests());

        // Append developer provided keywords to the request if they exist. These are
        // hints from the developer to help improve accuracy of ads.
        Set<String> keywords = targeting.getKeywords();
        // Interests are always passed to putRepeatable, while keywords are skipped when empty;
        // each value is added under the repeated key.
        if (!keywords.isEmpty()) {
            params.putRepeatable(Urls.Param.KEYWORD, keywords);
        }
    }

    /**
     * A default error listener for the request queue that logs errors to the log.
     */
    private final Response.ErrorListener defaultErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only logs; it neither retries nor notifies a caller.
            LogHelper.e("Network error on request" + error);
        }

    };

    /**
     * Defines the device IDs that are considered test device.
     *
     * @param isEmulatorInTestMode when true, any emulator will be put into test mode.
     * @param deviceIds a list of deviceIds which will be put into test mode.
     */
    void setTestDevices(boolean isEmulatorInTestMode, String... deviceIds) {
        // The new list replaces the old one instead of adding to it; calling with no IDs empties
        // it.
        testDeviceIds.clear();
        Collections.addAll(testDeviceIds, deviceIds);
        this.isEmulatorInTestMode = isEmulatorInTestMode;
    }

    /**
     * Defines a setting to customize Namo SDK.
     *
     * @param prefName The name of the debug preference to set.
     * @param prefValue The value of the of preference to set.
     */
    void setDebugPref(String prefName, String prefValue) {
        if ("ad_server_url".equals(prefName)) {
            // Passing null restores the default URL; unknown preference names are ignored.
            adServerUrl = prefValue != null ? prefValue : "https://r.adserver.example/ad";
        } else if ("image_server_url".equals(prefName)) {
            imageServerUrl = prefValue != null ? prefValue : "https://i.adserver.example";
        }
    }

    /**
     * Returns an debug preference.
     *
     * @param prefName The name of the debug preference.
     * @return The value of the debug preference.
     */
    String getDebugPref(String prefName) {
        if ("ad_server_url".equals(prefName)) {
            return adServerUrl;
        } else if ("image_server_url".equals(prefName)) {
            return imageServerUrl;
        } else {
            // Didn't match any known debug preferences
            return null;
        }
    }

    /**
     * Checks if the given {@code url} is for fetching an image from the image server.
     *
     * @param url the url to test.
     * @return true if the url matches images that come from the image server.
     */
    boolean isImageServerUrl(String url) {
        // A plain prefix test against the current imageServerUrl, so it follows any override made
        // through setDebugPref; a null URL returns false.
        return url != null && url.startsWith(imageServerUrl);
    }
}
