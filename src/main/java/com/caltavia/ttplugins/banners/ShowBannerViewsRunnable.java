package com.caltavia.ttplugins.banners;

import android.view.View;

/**
 * Runnable that adds the container and banner layout views to the content view.
 */
public final class ShowBannerViewsRunnable implements Runnable {
    /**
     * The banners instance.
     */
    public final TTPBanners banners;

    /**
     * Constructs a ShowBannerViewsRunnable with the specified banners instance.
     *
     * @param banners The banners instance
     */
    public ShowBannerViewsRunnable(TTPBanners banners) {
        this.banners = banners;
    }

    /**
     * Runs the ShowBannerViewsRunnable.
     */
    @Override
    public void run() {
        // Must run on the UI thread. The layout stays GONE until other code shows it.
        banners.contentView.addView(banners.container);
        banners.container.addView(banners.bannerLayout);
        banners.bannerLayout.setVisibility(View.GONE);
    }
}
