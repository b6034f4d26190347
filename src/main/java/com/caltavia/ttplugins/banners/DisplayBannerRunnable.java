package com.caltavia.ttplugins.banners;

import android.util.Log;

import com.caltavia.ttplugins.banners.providers.BannersProvider;

/**
 * Runnable that displays a banner using the specified provider.
 */
public final class DisplayBannerRunnable implements Runnable {
    public final BannersManager manager;
    public final BannersProvider provider;

    /**
     * Constructs a DisplayBannerRunnable with the specified banners manager and provider.
     *
     * @param manager  The banners manager instance
     * @param provider The provider to use for displaying the banner
     */
    public DisplayBannerRunnable(BannersManager manager, BannersProvider provider) {
        this.manager = manager;
        this.provider = provider;
    }

    /**
     * Runs the DisplayBannerRunnable.
     */
    @Override
    public void run() {
        Log.v("TTPBannersManager", "displayBanner:: " + provider.getClass().getSimpleName());
        // This runs on the executor, but attaching views must happen on the UI thread, so the
        // attach is posted there.
        manager.appInfo.getActivity().runOnUiThread(new BannerDisplayTask(manager, provider));
    }
}
