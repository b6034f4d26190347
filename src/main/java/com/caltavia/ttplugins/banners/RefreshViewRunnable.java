package com.caltavia.ttplugins.banners;

import android.util.Log;

import com.caltavia.ttplugins.banners.providers.HouseAdsBannerProvider;

public final class RefreshViewRunnable implements Runnable {
    public final BannersManager manager;
    public final int refreshType;
    public final boolean ready;

    public RefreshViewRunnable(BannersManager manager, int type,  boolean ready) {
        this.manager = manager;
        this.refreshType = type;
        this.ready = ready;
    }

    @Override
    public void run() {
        Log.v("TTPBannersManager", "refreshView:: bannerProvider - " + StateNames.name(refreshType)
                + " mCurrentlyDisplayed = " + StateNames.name(manager.providerType) + " ready = " + ready);
        // Type 1 ready selects 1. Type 1 not ready keeps the current banner unless house ads are
        // loaded and not blocked, in which case it falls through to 2.
        if (refreshType == 1) {
            if (ready) {
                manager.chooseProvider(1);
                return;
            }
            HouseAdsBannerProvider houseAdsProvider = manager.houseAdsProvider;
            if (houseAdsProvider.disabled || !houseAdsProvider.loaded) {
                Log.v("TTPBannersManager", "refreshView:: prevent to hide currently displayed banner");
                return;
            }
        } else {
            // Type 2 never replaces a displayed type 1. Type 2 ready selects 2 and not ready
            // selects 3. Other types do nothing.
            if (refreshType != 2 || manager.providerType == 1) {
                return;
            }
            if (!ready) {
                manager.chooseProvider(3);
                return;
            }
        }
        manager.chooseProvider(2);
    }
}
