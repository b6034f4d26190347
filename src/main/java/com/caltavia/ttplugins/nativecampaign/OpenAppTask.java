/*
 * Opens the advertised app by passing the video's source, bundle id, tracking URL with tracking
 * parameters added, and activity to TTPAppLauncher; onClicked posts it to the UI thread.
 */
package com.caltavia.ttplugins.nativecampaign;

import com.caltavia.ttplugins.core.common.TTPAppLauncher;

public final class OpenAppTask implements Runnable {
    public final NativeCampaignVideo video;

    public OpenAppTask(NativeCampaignVideo video) {
        this.video = video;
    }

    @Override
    public final void run() {
        TTPAppLauncher launcher = new TTPAppLauncher();
        launcher.OpenAppImpl(this.video.source, this.video.bundleId, this.video.appendTrackingParams(this.video.trackingUrl), this.video.appInfo.getActivity());
    }
}
