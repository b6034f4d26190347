package com.caltavia.ttplugins.appsflyer;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class AppsFlyerRetryTask extends TimerTask {

    public final TTPAppsFlyerImpl impl;
    public final Map<String, Object> params;
    public final Timer timer;

    public AppsFlyerRetryTask(final TTPAppsFlyerImpl impl, final Map<String, Object> params, final Timer timer) {
        this.impl = impl;
        this.params = params;
        this.timer = timer;
    }

    @Override
    public final void run() {
        // Allows at most five attempts in total, counted in impl.retryCount; each wait for
        // analytics is two seconds on the same timer, which is cancelled once no retry follows, and
        // nothing here resets the count.
        if (this.impl.retryCount < 5) {
            this.impl.retryCount++;
            if (this.impl.analytics != null) {
                this.impl.reportAttributionEvent(this.params);
            } else {
                this.timer.schedule(new AppsFlyerRetryTask(this.impl, this.params, this.timer), 2000);
                return;
            }
        }
        this.timer.cancel();
    }
}
