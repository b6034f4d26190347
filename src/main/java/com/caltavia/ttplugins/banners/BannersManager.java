/*
 * Coordinates two banner sources, AdMob and house ads, inside one container layout. show() prefers
 * AdMob when it has a key, mediation has started and an ad has loaded, then house ads when enabled
 * and loaded, else none. It submits that choice to a single-thread executor as a
 * SetDisplayStateRunnable. chooseProvider records providerType, queues a DisplayBannerRunnable for
 * the chosen provider and hides or clears the other one. providerType and currentView are shared
 * with the display and hide tasks, which read them to remove the shown view.
 */
package com.caltavia.ttplugins.banners;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.caltavia.ttplugins.banners.providers.AdmobBannersProvider;
import com.caltavia.ttplugins.banners.providers.HouseAdsBannerProvider;
import com.caltavia.ttplugins.banners.providers.WebViewCacheClearer;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class BannersManager {
    /**
     * Provider type codes; chooseProvider maps a code through StateUtils.ordinal before switching
     * on it.
     */
    static final int TYPE_ADMOB = 1;
    static final int TYPE_HOUSE_ADS = 2;
    static final int TYPE_NONE = 3;

    public final TTPAppInfo appInfo;

    public final FrameLayout bannerLayout;
    public final HouseAdsBannerProvider houseAdsProvider;
    public final AdmobBannersProvider admobProvider;

    public final BannersHostListener host;

    // state
    public int providerType = TYPE_NONE;
    /**
     * The banner view now in bannerLayout, or null; BannerDisplayTask sets it, the display and
     * hide tasks remove it, and switching to none clears it.
     */
    public View currentView;
    /**
     * Set true by show(); nothing in this class resets it.
     */
    public boolean showRequested;
    public final ExecutorService executor;
    public boolean initialized = false;

    public BannersManager(JSONObject configuration, TTPServiceManager.ServiceMap services,
                   FrameLayout containerView, TTPBannersAdProvider admobBannersAdProvider,
                   BannersManagerListener host) {
        // One worker thread runs submitted tasks one at a time in submission order, so
        // display-state and display tasks queued here keep their order.
        this.executor = Executors.newSingleThreadExecutor();
        this.host = host;

        this.bannerLayout = containerView;
        this.appInfo = services.getService(TTPAppInfo.class);
        // Both sizes come from the AdMob banners ad provider: the house-ads size for house ads,
        // the real banner size for AdMob.
        this.houseAdsProvider = new HouseAdsBannerProvider(services, admobBannersAdProvider.getHouseAdsBannerSize(), new BannerDisplayListener(this));
        this.admobProvider = new AdmobBannersProvider(configuration, services, admobBannersAdProvider.getRealBannerSize(), new BannerLoadedListener(this));
    }

    /**
     * The enable step and any pending show() run only on the first call where no consent is
     * required. The ad request runs on every call where consent is required.
     */
    public static void handleInit(BannersManager manager, boolean isConsentRequired) {
        if (!manager.initialized) {
            // host is set from the constructor's BannersManagerListener parameter, so this cast
            // holds for managers built here.
            final BannersManagerListener listener = (BannersManagerListener) manager.host;
            Log.v("TTPBanners", "onInit");
            if (!isConsentRequired) {
                Log.v("TTPBanners", "onInit:: consent was already set - enabling");
                listener.banners.stateMachine.processAction(TTPBanners.BannersStateMachine.Action.ENABLE, "CONSENT");
                if (listener.banners.pendingShow) {
                    Log.v("TTPBanners", "onInit:: show was called while disabled - showing");
                    listener.banners.show();
                }
                manager.initialized = true;
            }
        }

        if (isConsentRequired)
            ((BannersManagerListener) manager.host).banners.requestAd();
    }

    public interface BannersHostListener {
    }

    public final void show() {
        Log.v("TTPBannersManager", "show");
        this.showRequested = true;

        // AdMob wins whenever it has a non-empty key, started mediation and a loaded ad, even if a
        // house ad is also loaded.
        boolean admobLoaded = admobProvider.canShow() && admobProvider.loaded;
        if (admobLoaded) {
            this.executor.submit(new SetDisplayStateRunnable(this, TYPE_ADMOB));
            return;
        }

        boolean houseAdsLoaded = !this.houseAdsProvider.disabled && this.houseAdsProvider.loaded;
        if (houseAdsLoaded) {
            this.executor.submit(new SetDisplayStateRunnable(this, TYPE_HOUSE_ADS));
            return;
        }

        // Neither source is ready, so TYPE_NONE is submitted.
        this.executor.submit(new SetDisplayStateRunnable(this, TYPE_NONE));
    }

    public final void chooseProvider(int requestedProviderType) {
        Log.v("TTPBannersManager", "chooseProvider:: " + StateNames.name(requestedProviderType) + ", current = " + StateNames.name(this.providerType));
        // A request for the type already chosen returns here, so it queues no second display task.
        if (this.providerType == requestedProviderType)
            return;

        switch (StateUtils.ordinal(requestedProviderType)) {
            case 0:
                onShowAdmob();
                break;
            case 1:
                onShowHouseAds();
                break;
            // Switching to none removes currentView from the layout (on the UI thread) and clears
            // it. AdMob is told to hide and the house-ads WebView cache is cleared.
            case 2:
                this.providerType = TYPE_NONE;
                // Copied because currentView is set to null below, before the posted removal runs
                // on the UI thread.
                final View shownView = currentView;
                appInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerLayout.removeView(shownView);
                    }
                });
                currentView = null;
                Log.d("TTPAdmobBannersProvider", "notifyHide");
                admobProvider.bannersAdProvider.notifyHide();
                houseAdsProvider.appInfo.getActivity().runOnUiThread(new WebViewCacheClearer(houseAdsProvider));
        }
    }

    /**
     * Queues AdMob's view for display and clears the house-ads WebView cache on the UI thread,
     * since house ads is no longer the shown source.
     */
    private void onShowAdmob() {
        this.providerType = TYPE_ADMOB;
        this.executor.submit(new DisplayBannerRunnable(this, this.admobProvider));
        this.houseAdsProvider.appInfo.getActivity().runOnUiThread(new WebViewCacheClearer(this.houseAdsProvider));
    }

    /**
     * Queues the house-ads view for display and tells the AdMob banners provider to hide its
     * banner.
     */
    private void onShowHouseAds() {
        this.providerType = TYPE_HOUSE_ADS;
        this.executor.submit(new DisplayBannerRunnable(this, this.houseAdsProvider));
        Log.d("TTPAdmobBannersProvider", "notifyHide");
        this.admobProvider.bannersAdProvider.notifyHide();
    }
}
