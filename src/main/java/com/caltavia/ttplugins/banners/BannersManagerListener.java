package com.caltavia.ttplugins.banners;

/**
 * Host listener that links the banners manager back to the banners service.
 */
public final class BannersManagerListener implements BannersManager.BannersHostListener {
    /**
     * The banners instance.
     */
    public final TTPBanners banners;

    /**
     * Constructs a BannersManagerListener with the specified banners instance.
     *
     * @param banners The banners instance
     */
    public BannersManagerListener(TTPBanners banners) {
        // Only stores the service. Provider callbacks cast manager.host to this class to reach the
        // Unity messenger.
        this.banners = banners;
    }
}
