package com.miui.referrer.api;

/**
 * Stand-in for the callback type of Xiaomi's GetApps install referrer library
 * (com.miui.referrer:homereferrer, not served here). The AppsFlyer SDK holds a listener of this
 * type; the JVM must be able to load it where Android would defer the lookup. The referrer client
 * itself is not stood in for, so the SDK finds no GetApps store, as on a device without it.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
