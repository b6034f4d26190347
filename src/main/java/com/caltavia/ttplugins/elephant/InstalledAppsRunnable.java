/*
 * Runs TTPElephantImpl.fetchInstalledApps, which does a blocking network post, on a thread given
 * this runnable.
 */
package com.caltavia.ttplugins.elephant;

public final class InstalledAppsRunnable implements Runnable {
    public final TTPElephantImpl elephant;
    public InstalledAppsRunnable(final TTPElephantImpl elephant) {
        this.elephant = elephant;
    }
    @Override
    public final void run() {
        elephant.fetchInstalledApps();
    }
}
