package com.caltavia.ttplugins.banners;

/**
 * Without a remote config service, the banners take their configuration (the AdMob key) from the
 * local configuration alone.
 */
public final class ConfigFetchTask implements Runnable {
    public final TTPBanners banners;

    public ConfigFetchTask(TTPBanners banners) {
        this.banners = banners;
    }

    @Override
    public void run() {
        banners.onRemoteConfigReady(null);
    }
}
