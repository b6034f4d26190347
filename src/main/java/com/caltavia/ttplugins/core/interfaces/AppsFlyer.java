/*
 * Declares the measurement partner's operations: its ids and attribution data, event and CPE event
 * logging, ad view and accumulated ad revenue reports, and purchase reports. Purchases come in two
 * forms, with and without a product id.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;

import org.json.JSONObject;

/**
 * The mobile measurement partner service.
 */
public interface AppsFlyer {
    void forgetUser();

    /**
     * The TTPMMPType ordinal as text; "0" is AppsFlyer.
     */
    String getMmpType();

    String getAppsflyerId();

    String getAppsFlyerAttributionData();

    String getNameForFirebaseUserProperty();

    boolean isAdjustIncluded();

    boolean logEvent(String eventName, JSONObject params);

    void logCpeEvent(String eventName);

    /**
     * ilrdData holds the revenue of this one impression, not a CPM, and mediationType says which
     * platform served the ad.
     */
    void reportAdView(TTPMediationType mediationType, String adType, String network, TTPILRDData ilrdData);

    void reportAccumulatedAdRevenue(float revenue);

    void reportPurchase(float revenue, String currency);

    /**
     * Same report as the two-argument form, with the product id of the purchase added.
     */
    void reportPurchase(float revenue, String currency, String productId);

    /**
     * Takes the raw attribution JSON and returns the parsed form as a new JSON object.
     */
    JSONObject parseAttributionData(JSONObject attributionData);
}
