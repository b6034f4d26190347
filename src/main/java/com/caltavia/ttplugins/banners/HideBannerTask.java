/*
 * Hides the banner container and empties it; it runs on the UI thread when posted by
 * HideBannerScheduler. It removes the current view and then every remaining child, and clears the
 * house-ads WebView cache when house ads is the current provider type. currentView and
 * providerType are left unchanged.
 */
package com.caltavia.ttplugins.banners;

import android.view.View;

import com.caltavia.ttplugins.banners.providers.WebViewCacheClearer;

public final class HideBannerTask implements Runnable {
    public final BannersManager manager;

    public HideBannerTask(final BannersManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.bannerLayout.setVisibility(View.GONE);
        if (this.manager.currentView != null)
            this.manager.bannerLayout.removeView(this.manager.currentView);

        // Also drops any children that were not tracked as currentView.
        this.manager.bannerLayout.removeAllViews();
        if (this.manager.providerType == BannersManager.TYPE_HOUSE_ADS) {
            this.manager.houseAdsProvider.appInfo.getActivity().runOnUiThread(
                    new WebViewCacheClearer(this.manager.houseAdsProvider));
        }
    }
}
