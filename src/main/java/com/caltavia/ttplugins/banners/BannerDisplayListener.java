/*
 * Relays house-ads provider events to the banners manager. Display changes become refresh jobs on
 * the manager's executor, so choosing a provider runs off the callback thread. Impression data
 * goes straight to Unity.
 */
package com.caltavia.ttplugins.banners;

import com.caltavia.ttplugins.banners.providers.BannersProvider;

import org.json.JSONObject;

/**
 * Provider callbacks that forward display changes as house-ads refreshes and report init with false.
 */
public final class BannerDisplayListener implements BannersProvider.ProviderCallback {
    public final BannersManager manager;

    public BannerDisplayListener(BannersManager manager) {
        this.manager = manager;
    }
    @Override
    public void onInitialized() {
        BannersManager.handleInit(manager, false);
    }

    @Override
    public void onHidden() {
        // Skipped while no show is pending, so a hide or pause that clears showRequested keeps
        // late callbacks from picking a provider.
        if (manager.showRequested) {
            manager.executor.submit(new RefreshViewRunnable(manager, BannersManager.TYPE_HOUSE_ADS, false));
        }
    }

    @Override
    public void onDisplayed() {
        if (manager.showRequested) {
            manager.executor.submit(new RefreshViewRunnable(manager, BannersManager.TYPE_HOUSE_ADS, true));
        }
    }

    @Override
    public void onILRD(JSONObject data) {
        ((BannersManagerListener) manager.host).banners.unityMessenger.messenger.unitySendMessage("OnBannersILRD", data != null ? data.toString() : "{}");
    }
}
