/*
 * Keeps the no-ads purchase flag and builds the JSON parameters sent for purchase validation. The
 * constructor pulls its collaborators from the service map, reads the stored flag and reads the
 * adjust and global configuration. Every service except the configuration may be missing, and each
 * use of one checks for null. setNoAdsItemPurchased stores a changed flag and then tells the
 * listeners. getPurchaseValidationParams combines the store, advertising ID, MMP identity, TTID
 * and client ID into one JSON string.
 */
package com.caltavia.ttplugins.billing;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Adjust;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPBilling implements Billing, TTPService {
    public final JSONObject adjustConfig;
    public final TTPLocalStorage localStorage;
    public final String store;
    public final Adjust adjust;
    public final AppsFlyer appsFlyer;
    public final TTIDProvider ttidProvider;
    /**
     * A set, so a listener object registered twice is still notified once per change, and
     * notification order is not defined.
     */
    public final HashSet<TTPNoAdsItemPurchased> noAdsListeners = new HashSet<>();
    public boolean noAdsPurchased;
    public final TTPAdsManager adsManager;

    /**
     * The configuration service must be present, because it is dereferenced without a null check.
     */
    public TTPBilling(TTPServiceManager.ServiceMap services, JSONObject conf) {
        TTPConfiguration config = (TTPConfiguration) services.getService(TTPConfiguration.class);
        adjust = (Adjust) services.getService(Adjust.class);
        appsFlyer = (AppsFlyer) services.getService(AppsFlyer.class);
        ttidProvider = (TTIDProvider) services.getService(PrivacySettings.class);
        adsManager = (TTPAdsManager) services.getService(TTPAdsManager.class);
        localStorage = (TTPLocalStorage) services.getService(TTPLocalStorage.class);
        // Without local storage the flag starts false, and later changes are kept only in memory.
        if (localStorage != null) {
            noAdsPurchased = localStorage.getBoolean("noAdsWasPurchased", false);
        } else {
            noAdsPurchased = false;
        }
        adjustConfig = config.getConfiguration("adjust");
        // Falls back to "google" when the global section has no store key. Only the exact value
        // "amazon" changes the validation params.
        store = config.getConfiguration("global").optString("store", "google");
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("5.8.0.467.5");
    }

    @Override
    public boolean isNoAdsItemPurchased() {
        return this.noAdsPurchased;
    }

    @Override
    public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) {
        this.noAdsListeners.add(listener);
    }

    @Override
    public void setNoAdsItemPurchased(boolean value) {
        // Acts only on a real change, so repeating the current value neither rewrites storage nor
        // notifies listeners again. The value is stored before listeners run.
        if (this.noAdsPurchased != value) {
            this.noAdsPurchased = value;
            if (localStorage != null) {
                localStorage.setBoolean("noAdsWasPurchased", value);
            }
            for (TTPNoAdsItemPurchased listener : noAdsListeners) {
                listener.noAdsPurchased(value);
            }
        }
    }

    @Override
    public void setPurchaserKeywordForRequest() {
        Log.d("TTPBilling", "setPurchaserKeywordForRequest");
        // With no ads manager the call only logs.
        if (adsManager != null) {
            adsManager.setKeywordForRequest("purchasers", "purchasers");
        }
    }

    @Override
    public String getPurchaseValidationParams() {
        try {
            JSONObject purchaseValidationParams = new JSONObject();
            // Only the advertising ID's key depends on the store: "amazonAdvertisingId" for
            // amazon, "googleAdvertisingId" for any other value.
            boolean isAmazonStore = store.equals("amazon");
            String amazonTag;
            String value;
            if (isAmazonStore) {
                amazonTag = "amazonAdvertisingId";
                value = TTPUtils.getAdvertisingId();
                purchaseValidationParams.put(amazonTag, value);
            } else {
                amazonTag = "googleAdvertisingId";
                value = TTPUtils.getAdvertisingId();
                purchaseValidationParams.put(amazonTag, value);
            }
            // MMP fields appear only when AppsFlyer is present. Type "0" reports "Appsflyer" with
            // its user ID. Any other type reports "Adjust", and the Adjust ID and tokens are added
            // only if those objects exist. Example: type "1", Adjust present and adjustConfig null
            // give mmp "Adjust" and adjustUserID, but no token keys.
            if (null != appsFlyer) {
                purchaseValidationParams.put("mmp", appsFlyer.getMmpType().equals("0") ? "Appsflyer" : "Adjust");
                if (appsFlyer.getMmpType().equals("0")) {
                    purchaseValidationParams.put("appsflyerUserId", appsFlyer.getAppsflyerId());
                } else if (null != adjust) {
                    purchaseValidationParams.put("adjustUserID", adjust.getAdjustId());
                    if (null != adjustConfig) {
                        // Missing token keys become empty strings rather than being left out.
                        purchaseValidationParams.put("adjustAppToken", adjustConfig.optString("adjustToken", ""));
                        purchaseValidationParams.put("adjustEventToken", adjustConfig.optString("adjustPurchaseEventToken", ""));
                    }
                }
            }
            if (ttidProvider != null) {
                purchaseValidationParams.put("ttid", ttidProvider.getTTID());
            }
            purchaseValidationParams.put("customerUserId", TTPUtils.getTTClientId(localStorage));
            return purchaseValidationParams.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
