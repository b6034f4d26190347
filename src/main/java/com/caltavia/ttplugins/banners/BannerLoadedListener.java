/*
 * Relays AdMob provider events to the banners manager in the same way as the house-ads listener.
 * It marks init with true and tags refreshes as AdMob, whose ready state wins over house ads.
 */
package com.caltavia.ttplugins.banners;

import com.caltavia.ttplugins.banners.providers.BannersProvider;

import org.json.JSONObject;

/**
 * Provider callbacks that forward load changes as AdMob refreshes and report init with true.
 */
public final class BannerLoadedListener implements BannersProvider.ProviderCallback {
    public final BannersManager manager;

    public BannerLoadedListener(BannersManager manager) {
        this.manager = manager;
    }

    @Override
    public void onInitialized() {
        BannersManager.handleInit(manager, true);
    }

    @Override
    public void onHidden() {
        if (manager.showRequested) {
            // A not-ready refresh keeps the current banner unless house ads are loaded and
            // enabled, in which case they take over.
            manager.executor.submit(new RefreshViewRunnable(manager, BannersManager.TYPE_ADMOB, false));
        }
    }

    @Override
    public void onDisplayed() {
        if (manager.showRequested) {
            manager.executor.submit(new RefreshViewRunnable(manager, BannersManager.TYPE_ADMOB, true));
        }
    }

    @Override
    public void onILRD(JSONObject data) {
        ((BannersManagerListener) manager.host).banners.unityMessenger.messenger.unitySendMessage("OnBannersILRD", data != null ? data.toString() : "{}");
    }
}
