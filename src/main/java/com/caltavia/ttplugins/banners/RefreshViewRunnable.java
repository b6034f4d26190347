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
        // AdMob ready selects AdMob. AdMob not ready keeps the current banner unless house ads are
        // loaded and not blocked, in which case it falls through to house ads.
        if (refreshType == BannersManager.TYPE_ADMOB) {
            if (ready) {
                manager.chooseProvider(BannersManager.TYPE_ADMOB);
                return;
            }
            HouseAdsBannerProvider houseAdsProvider = manager.houseAdsProvider;
            if (houseAdsProvider.disabled || !houseAdsProvider.loaded) {
                Log.v("TTPBannersManager", "refreshView:: prevent to hide currently displayed banner");
                return;
            }
        } else {
            // House ads never replace a displayed AdMob banner. House ads ready selects house ads
            // and not ready selects none. Other types do nothing.
            if (refreshType != BannersManager.TYPE_HOUSE_ADS || manager.providerType == BannersManager.TYPE_ADMOB) {
                return;
            }
            if (!ready) {
                manager.chooseProvider(BannersManager.TYPE_NONE);
                return;
            }
        }
        manager.chooseProvider(BannersManager.TYPE_HOUSE_ADS);
    }
}
