package com.caltavia.ttplugins.core.common;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Objects;

/**
 * The device's advertising id, read on a background thread: Google Play services' advertising id,
 * else the "advertising_id" secure setting that Amazon devices give. With neither, the id is null.
 */
public final class TTPAdvertisingIdClient {

    private static final String TAG = "TTPAdvertisingIdClient";
    private static final String SETTING_ADVERTISING_ID = "advertising_id";
    private static final String SETTING_LIMIT_AD_TRACKING = "limit_ad_tracking";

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
     * delegate gets the read id when none was returned or when it changed, on the main thread, so
     * that a caller there has used the returned id before the new one reaches it.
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
                final AdInfo adInfo;
                try {
                    adInfo = readAdInfo(appContext);
                } catch (RuntimeException e) {
                    Log.e(TAG, "getAdvertisingIdInfo:: failed to read the id - " + e.getMessage());
                    return;
                }
                sCachedInfo = adInfo;
                if (delegate != null && (cached == null || !Objects.equals(adInfo.getId(), cached.getId())
                        || adInfo.isLimitAdTrackingEnabled() != cached.isLimitAdTrackingEnabled())) {
                    new Handler(Looper.getMainLooper()).post(() -> delegate.updateAdvertisingId(adInfo));
                }
            }
        }, TAG).start();
        return cached;
    }

    private static AdInfo readAdInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Log.d(TAG, "readAdInfo:: no Google advertising id - " + e);
        }
        ContentResolver resolver = context.getContentResolver();
        String id = Settings.Secure.getString(resolver, SETTING_ADVERTISING_ID);
        boolean limited = Settings.Secure.getInt(resolver, SETTING_LIMIT_AD_TRACKING, 0) != 0;
        return new AdInfo(id == null || id.isEmpty() ? null : id, limited);
    }
}
