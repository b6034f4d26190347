package com.caltavia.ttplugins.appsflyer;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class AppsFlyerRetryTask extends TimerTask {

    public final TTPAppsFlyerImpl impl;
    public final Map params;

    public AppsFlyerRetryTask(final TTPAppsFlyerImpl impl, final Map params) {
        this.impl = impl;
        this.params = params;
    }

    @Override
    public final void run() {
        // Allows at most five attempts in total, counted in impl.retryCount; each wait for
        // analytics is two seconds, and nothing here resets the count.
        if (this.impl.retryCount < 5) {
            this.impl.retryCount++;
            if (this.impl.analytics != null) {
                this.impl.reportAttributionEvent(this.params);
            } else {
                new Timer().schedule(new AppsFlyerRetryTask(this.impl, this.params), 2000);
            }
        }
    }
}
