/*
 * Sends one video's impression URL through a fresh HTTP connector and logs the URL and the
 * response. onShown starts it on its own thread, so the request does not run on the caller's
 * thread.
 */
package com.caltavia.ttplugins.nativecampaign;

import android.util.Log;

public final class AppsFlyerImpressionTask implements Runnable {
    public final NativeCampaignVideo video;
    public final String url;

    public AppsFlyerImpressionTask(NativeCampaignVideo video, String url) {
        this.video = video;
        this.url = url;
    }

    @Override
    public final void run() {
        Log.d("NativeCampaignVideo", "sendAppsFlyerImpression url: " + this.url);

        // The response is only logged, so an empty or failed response changes no state and is not
        // retried.
        String result = this.video.httpConnectorFactory.createHttpConnector().startDownload(this.url);

        Log.d("NativeCampaignVideo", "sendAppsFlyerImpression " + result);
    }
}
