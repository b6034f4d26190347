/*
 * Local storage is read from the service map once, in the constructor, while Analytics is looked
 * up on every tracked impression, so it may be absent or may arrive later. trackAdUserProperties
 * adds to the stored values and publishes them. The update methods overwrite the stored values
 * without publishing, so the next tracked impression starts from them. Ad types other than
 * rewarded and interstitial add only to the total.
 */
package com.caltavia.ttplugins.core.revenueTracker;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the rewarded and interstitial shows and their revenue, and the total ad revenue, keeps
 * them in local storage and hands them to analytics as user properties.
 */
public class TTPRevenueTracker implements RevenueTracker {

    /**
     * These strings are both the local storage keys and the user property names sent to analytics.
     */
    private static final String RV_SHOWS = "ttpRvShows";
    private static final String RV_REVENUE = "ttpRvRev";
    private static final String INTER_SHOWS = "ttpInterShows";
    private static final String INTER_REVENUE = "ttpInterRev";
    private static final String TOTAL_REVENUE = "ttpAdRev";

    private final TTPServiceManager.ServiceMap mServiceMap;
    private final TTPLocalStorage mLocalStorage;

    /**
     * TTPLocalStorage must already be in the service map, because every method uses it without a
     * null check.
     */
    public TTPRevenueTracker(TTPServiceManager.ServiceMap serviceMap) {
        mServiceMap = serviceMap;
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
    }

    /**
     * Synchronized so that two impressions at once cannot both read the old count and lose an
     * increment. Example: a rewarded impression with revenue 0.02, with ttpRvShows at 4, ttpRvRev
     * at 0.10 and ttpAdRev at 0.30, stores 5, about 0.12 and about 0.32.
     */
    @Override
    public synchronized void trackAdUserProperties(TTPAdType adType, float revenue) {
        String showsKey = showsKey(adType);
        // Only rewarded and interstitial ads have per-type keys; any other type goes straight to
        // the total.
        if (showsKey != null) {
            mLocalStorage.setInt(showsKey, mLocalStorage.getInt(showsKey, 0) + 1);
            // revenueKey cannot be null here, because it maps the same two types as showsKey.
            mLocalStorage.setFloat(revenueKey(adType), mLocalStorage.getFloat(revenueKey(adType), 0) + revenue);
        }
        mLocalStorage.setFloat(TOTAL_REVENUE, mLocalStorage.getFloat(TOTAL_REVENUE, 0) + revenue);

        // Without Analytics the values are still stored, just not published.
        Analytics analytics = mServiceMap.getService(Analytics.class);
        if (analytics != null) {
            // All five values are sent each time, not only the changed ones, with each number
            // turned into a string by String.valueOf.
            Map<String, String> properties = new HashMap<>();
            for (String key : new String[]{RV_SHOWS, INTER_SHOWS}) {
                properties.put(key, String.valueOf(mLocalStorage.getInt(key, 0)));
            }
            for (String key : new String[]{RV_REVENUE, INTER_REVENUE, TOTAL_REVENUE}) {
                properties.put(key, String.valueOf(mLocalStorage.getFloat(key, 0)));
            }
            analytics.setUserProperties(properties);
        }
    }

    /**
     * Overwrites the stored count and does not publish it. Types without a key are ignored.
     */
    @Override
    public void updateLocalAdShows(TTPAdType adType, int shows) {
        String showsKey = showsKey(adType);
        if (showsKey != null) {
            mLocalStorage.setInt(showsKey, shows);
        }
    }

    /**
     * Overwrites the stored revenue for the type and does not publish it. Types without a key are
     * ignored.
     */
    @Override
    public void updateLocalAdRevenue(TTPAdType adType, float revenue) {
        String revenueKey = revenueKey(adType);
        if (revenueKey != null) {
            mLocalStorage.setFloat(revenueKey, revenue);
        }
    }

    /**
     * Replaces the running total that the next trackAdUserProperties adds to.
     */
    @Override
    public void updateTotalAdRevenue(float revenue) {
        mLocalStorage.setFloat(TOTAL_REVENUE, revenue);
    }

    /**
     * REWARDED_ADS and INTERSTITIALS map to their keys, and anything else gives null, which every
     * caller checks.
     */
    private static String showsKey(TTPAdType adType) {
        return adType == TTPAdType.REWARDED_ADS ? RV_SHOWS : adType == TTPAdType.INTERSTITIALS ? INTER_SHOWS : null;
    }

    /**
     * Same mapping as showsKey, but to the revenue keys.
     */
    private static String revenueKey(TTPAdType adType) {
        return adType == TTPAdType.REWARDED_ADS ? RV_REVENUE : adType == TTPAdType.INTERSTITIALS ? INTER_REVENUE : null;
    }
}
