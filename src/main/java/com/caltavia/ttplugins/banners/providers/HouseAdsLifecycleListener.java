/*
 * Links the house-ads provider to the app lifecycle: pausing sets its destroyed flag, and resuming
 * clears it. Only on a new session does resuming also start a background thread that downloads a
 * fresh house-ads configuration.
 */
package com.caltavia.ttplugins.banners.providers;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class HouseAdsLifecycleListener extends AppLifeCycleOptionalListener {
    public final HouseAdsBannerProvider houseAds;

    public HouseAdsLifecycleListener(HouseAdsBannerProvider houseAds) {
        this.houseAds = houseAds;
    }

    @Override
    public final void onPaused() {
        this.houseAds.destroyed = true;
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState sessionState) {
        this.houseAds.destroyed = false;
        if (TTPSessionMgr.isNewSession(sessionState)) {
            new Thread(new HouseAdsDownloadTask(this.houseAds)).start();
        }
    }
}
