/*
 * Holds one lazily made BackendClient for the whole process and hands it to every placer and
 * adapter it creates, each of which gets its own PositionAdjusterImpl. Only initialize and the
 * create methods make the client. The other static setters use the field directly and need one of
 * those to have run first.
 */
package com.qualetia.android;

import android.content.Context;
import android.widget.ListAdapter;

/**
 * The start of the Namo SDK. Call {@link #initialize} in onCreate, then make an ad placer or wrap
 * a list adapter to show ads among the app's rows.
 */
public final class Namo {

    /**
     * The one client all placers and adapters share.
     */
    private static BackendClient backendClient;

    private Namo() {
        //private constructor to prevent instantiation; only static members
    }

    /**
     * Sets the application id sent with every request and activates the SDK.
     */
    public static void initialize(Context context, String applicationId) {
        // The client is made first if needed, then given the id before it is made active.
        BackendClient client = getBackendClient(context);
        client.setApplicationId(applicationId);
        client.setActive(true);
    }

    /**
     * While inactive, the SDK requests no ads and logs nothing.
     */
    public static void setActive(boolean isActive) {
        // backendClient stays null until initialize or a create method runs, so calling this any
        // earlier throws NullPointerException.
        backendClient.setActive(isActive);
    }

    public static boolean isActive() {
        // Returns false, instead of failing, when no client exists yet.
        return backendClient != null && backendClient.getActive();
    }

    /**
     * Marks emulators, and the devices of {@code deviceIds}, as test devices, which get test ads.
     */
    public static void setTestDevices(boolean isEmulatorInTestMode, String... deviceIds) {
        backendClient.setTestDevices(isEmulatorInTestMode, deviceIds);
    }

    /**
     * Sets "ad_server_url" or "image_server_url"; null restores the default.
     */
    public static void setDebugPref(String prefName, String prefValue) {
        backendClient.setDebugPref(prefName, prefValue);
    }

    public static String getDebugPref(String prefName) {
        return backendClient.getDebugPref(prefName);
    }

    /**
     * @param context the app's activity, which a click on an ad starts activities from.
     */
    public static NamoAdPlacer createAdPlacer(Context context) {
        return new AdPlacerImpl(context, new PositionAdjusterImpl(), getBackendClient(context));
    }

    /**
     * @param context the app's activity, which a click on an ad starts activities from.
     * @param adapter the app's adapter, whose rows the returned adapter shows with ads between.
     */
    public static <T extends ListAdapter> NamoListAdapter<T> createListAdapter(Context context,
            T adapter) {
        return new ListAdapterImpl<T>(context, new PositionAdjusterImpl(), adapter,
                getBackendClient(context));
    }

    /**
     * Synchronized so that two first callers make only one client; using the application context
     * keeps the client from holding on to an activity.
     */
    private static synchronized BackendClient getBackendClient(Context context) {
        if (backendClient == null) {
            backendClient = new BackendClient(context.getApplicationContext());
        }
        return backendClient;
    }
}
