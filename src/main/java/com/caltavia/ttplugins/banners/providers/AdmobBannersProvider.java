/*
 * Supplies AdMob banners through the app's TTP ad provider. Setup needs mediation to be initiated,
 * which the constructor checks or else awaits through AdmobMediationListener. It also needs a
 * non-empty ad key from updateConfiguration. initService then installs a load listener on the UI
 * thread and starts banner loading. That listener sets loaded and adNetwork, which
 * BannersManager.show() and BannerDisplayTask read, and it reports loads, failures and revenue
 * data through the ProviderCallback.
 */
package com.caltavia.ttplugins.banners.providers;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.caltavia.ttplugins.banners.BannerLoadedListener;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdmobBannersProvider extends BannersProvider {
    public final JSONObject config;
    /**
     * Cleared when a load succeeds or fails.
     */
    public final AtomicBoolean loading;
    public final TTPBannersAdProvider bannersAdProvider;
    public final TTPAdProvider adProvider;
    /**
     * Null until configured and null again after a disable key; it can be empty when the local
     * configuration has no key. canShow and initService both need it non-empty.
     */
    public String adKey;

    public AdmobBannersProvider(JSONObject configuration, TTPServiceManager.ServiceMap services,
                                Pair<Integer, Integer> size, BannerLoadedListener host) {
        super(services, size, host);

        this.loaded = false;
        this.config = configuration;
        this.loading = new AtomicBoolean(false);
        this.adProvider = services.getService(TTPAdProvider.class);
        this.bannersAdProvider = this.adProvider.getBannersAdProvider();
        Log.d("TTPAdmobBannersProvider", "initAdmob:");
        // If mediation is already up, setup runs now; otherwise the mediation listener calls
        // initService later. Both paths still stop in initService while adKey is empty.
        if (this.adProvider.isMediationInitiated()) {
            Log.d("TTPAdmobBannersProvider", "initAdmob::admobInitialized");
            this.initService();
        } else {
            this.adProvider.register(new AdmobMediationListener(this));
        }
    }

    @Override
    public final View getView() {
        return this.bannersAdProvider.getAdView();
    }

    @Override
    public final void onShow() {
        Log.d("TTPAdmobBannersProvider", "notifyShow");
        this.bannersAdProvider.notifyShow();
    }

    public final boolean canShow() {
        return this.adKey != null && !this.adKey.isEmpty() && this.adProvider.isMediationInitiated();
    }

    public final void updateConfiguration(JSONObject parameters) {
        Log.d("TTPAdmobBannersProvider", "updateConfiguration:: parameters=" + parameters);
        // "disable" clears the key and skips the fallback to the local configuration
        boolean disabled = false;
        // For example, {"bannersAdMobKey":"abc"} sets adKey to abc, while a missing or empty key
        // keeps the previous adKey.
        if (parameters != null) {
            final String key = parameters.optString("bannersAdMobKey", "");
            if (!key.isEmpty()) {
                if (key.equals("disable")) {
                    this.adKey = null;
                    disabled = true;
                } else {
                    this.adKey = key;
                }
            }

        }
        // Falls back to the local configuration only when no key is held; if that configuration
        // lacks the key the result is an empty string, so initService is called but returns at its
        // empty-key check.
        if (!disabled && this.adKey == null) {
            this.adKey = config.optString("bannersAdMobKey", "");
        }
        // Passed on even when null, so the ad provider also receives a disable.
        this.bannersAdProvider.setAdKey(this.adKey);
        Log.v("TTPAdmobBannersProvider", "updateConfiguration:: key = " + this.adKey);
        if (this.adKey != null) {
            this.initService();
        }
    }

    public final void initService() {
        Log.v("TTPAdmobBannersProvider", "initBannersService:key=" + this.adKey);
        // Repeat calls return early: nothing happens before mediation starts, and once banners are
        // initialized the listener is not installed a second time.
        if (!this.adProvider.isMediationInitiated())
            return;

        if (TextUtils.isEmpty(this.adKey) || this.bannersAdProvider.isInitialized()) {
            Log.v("TTPAdmobBannersProvider", "initBannersService: already initialized or empty key");
            return;
        }

        // The listener is set before initBanners on the same UI-thread pass, and onInitialized is
        // called right after initBanners.
        this.appInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    bannersAdProvider.setListener(new TTPBannersListener() {
                        @Override
                        public final void onAdClicked() {
                            Log.v("TTPAdmobBannersProvider", "AdListener:: onAdClicked");
                        }

                        @Override
                        public final void onAdClosed() {
                            Log.v("TTPAdmobBannersProvider", "AdListener:: onAdClosed");
                        }

                        @Override
                        public final void onAdFailedToLoad(String loadAdError) {
                            Log.v("TTPAdmobBannersProvider", "AdListener:: onAdFailedToLoad - " + loadAdError);
                            loading.set(false);
                            reportFailure(false);
                        }

                        @Override
                        public final void onAdOpened() {
                            Log.v("TTPAdmobBannersProvider", "AdListener:: onAdOpened");
                        }

                        @Override
                        public final void onAdLoaded(String adNetwork) {
                            // adNetwork and loaded are set before onDisplayed is called.
                            loading.set(false);
                            AdmobBannersProvider.this.adNetwork = adNetwork;
                            Log.v("TTPAdmobBannersProvider", "AdListener:: onAdLoaded:adNetwork=" + AdmobBannersProvider.this.adNetwork);
                            loaded = true;
                            listener.onDisplayed();
                        }

                        @Override
                        public final void onILRD(JSONObject adInfo) {
                            Log.d("TTPAdmobBannersProvider", "request: paidEventHandler block called");
                            if (adInfo != null) {
                                try {
                                    // Tags the revenue data with the ad key; a JSONException only
                                    // drops the tag, and a null adInfo is forwarded as null.
                                    adInfo.put("adUnitID", adKey);
                                } catch (JSONException ignored) {
                                }
                            }
                            listener.onILRD(adInfo);
                        }
                    });

                    bannersAdProvider.initBanners();
                    listener.onInitialized();
                }
            }
        );
    }

    @Override
    public final void reportFailure(boolean isViewNull) {
        this.loaded = false;
        this.listener.onHidden();
        if (isViewNull)
            try {
                JSONObject adData = new JSONObject();
                adData.put("adProvider", this.adNetwork != null ? this.adNetwork : "admob-unknown");
                adData.put("adType", "BANNERS");
                if (analytics != null) {
                    analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "debugViewNull", adData, false, true);
                }
            } catch (JSONException e) {
                Log.e("TTPAdmobBannersProvider", "failed to sendDebugViewNullEvent to log. exception -" + e);
                e.printStackTrace();
            }
    }
}
