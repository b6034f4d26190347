package com.caltavia.ttplugins.banners;

/**
 * Starts the AdMob banners service; it returns at once while mediation or the key is missing.
 */
public final class ServiceInitTask implements Runnable {
    public final TTPBanners banners;

    public ServiceInitTask(TTPBanners banners) {
        this.banners = banners;
    }

    @Override
    public void run() {
        banners.manager.admobProvider.initService();
    }
}
