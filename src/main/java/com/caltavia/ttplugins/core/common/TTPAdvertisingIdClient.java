package com.caltavia.ttplugins.core.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

/**
 * The device's advertising id, read on a background thread: the platform's "advertising_id"
 * secure setting when the device has one, otherwise an id generated once and kept in the app's
 * preferences.
 */
public final class TTPAdvertisingIdClient {

    private static final String TAG = "TTPAdvertisingIdClient";
    private static final String SETTING_ADVERTISING_ID = "advertising_id";
    private static final String SETTING_LIMIT_AD_TRACKING = "limit_ad_tracking";
    private static final String PREFS_NAME = "ttpAdvertisingId";
    private static final String PREFS_KEY_GENERATED_ID = "generatedId";

    private static volatile AdInfo sCachedInfo;

    private TTPAdvertisingIdClient() {}

    public static final class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo adInfo);
    }

    /**
     * Returns the id read before, or null, and reads it again on a background thread. The
     * delegate gets the read id when none was returned or when it changed.
     */
    public static AdInfo getAdvertisingIdInfo(Context context, final AdvertisingIdUpdateDelegate delegate) {
        final AdInfo cached = sCachedInfo;
        if (context == null) {
            Log.e(TAG, "getAdvertisingIdInfo:: no context");
            return cached;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdInfo adInfo;
                try {
                    adInfo = readAdInfo(appContext);
                } catch (RuntimeException e) {
                    Log.e(TAG, "getAdvertisingIdInfo:: failed to read the id - " + e.getMessage());
                    return;
                }
                sCachedInfo = adInfo;
                if (delegate != null && (cached == null || !adInfo.getId().equals(cached.getId())
                        || adInfo.isLimitAdTrackingEnabled() != cached.isLimitAdTrackingEnabled())) {
                    delegate.updateAdvertisingId(adInfo);
                }
            }
        }, TAG).start();
        return cached;
    }

    private static AdInfo readAdInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String id = Settings.Secure.getString(resolver, SETTING_ADVERTISING_ID);
        if (id != null && !id.isEmpty()) {
            boolean limited = Settings.Secure.getInt(resolver, SETTING_LIMIT_AD_TRACKING, 0) != 0;
            return new AdInfo(id, limited);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (TTPAdvertisingIdClient.class) {
            id = prefs.getString(PREFS_KEY_GENERATED_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREFS_KEY_GENERATED_ID, id).apply();
                Log.d(TAG, "readAdInfo:: no platform advertising id, generated one");
            }
        }
        return new AdInfo(id, false);
    }
}
