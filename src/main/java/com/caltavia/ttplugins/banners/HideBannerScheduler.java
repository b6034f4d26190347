/*
 * Posts a HideBannerTask for the same manager to the activity's UI thread; running this runnable
 * does no view work itself.
 */
package com.caltavia.ttplugins.banners;

public final class HideBannerScheduler implements Runnable {
    public final BannersManager manager;

    public HideBannerScheduler(final BannersManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.appInfo.getActivity().runOnUiThread(
            new HideBannerTask(this.manager)
        );
    }
}
