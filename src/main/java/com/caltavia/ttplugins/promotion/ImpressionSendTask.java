/*
 * Downloads one impression URL with a fresh HTTP connector from the sender's factory and only logs
 * the returned result; nothing is retried or reported back.
 */
package com.caltavia.ttplugins.promotion;

import android.util.Log;

/**
 * Fires one impression URL; the response is only logged.
 */
public final class ImpressionSendTask implements Runnable {
    public final ImpressionSender sender;
    public final String url;

    public ImpressionSendTask(ImpressionSender sender, String url) {
        this.sender = sender;
        this.url = url;
    }

    @Override
    public final void run() {
        String result = this.sender.connectorFactory.createHttpConnector().startDownload(this.url);
        Log.d("ImpressionSender", "ImpressionSender::sendImpression " + this.url + " result: " + result);
    }
}
