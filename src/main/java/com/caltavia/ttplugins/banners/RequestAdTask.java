package com.caltavia.ttplugins.banners;

import java.util.TimerTask;

/**
 * A TimerTask that requests a new banner ad to be displayed.
 */
public final class RequestAdTask extends TimerTask {
    /**
     * The banners instance that will display the ad.
     */
    public final TTPBanners banners;

    /**
     * Constructs a RequestAdTask with the specified banners instance.
     *
     * @param banners The banners instance that will display the ad
     */
    public RequestAdTask(TTPBanners banners) {
        this.banners = banners;
    }

    /**
     * Runs the RequestAdTask.
     */
    @Override
    public void run() {
        // Runs on the Timer thread. requestAd checks the state there and posts the actual request
        // to the UI thread.
        banners.requestAd();
    }
}
