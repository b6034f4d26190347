package com.caltavia.ttplugins.core.interfaces;

/**
 * Knows which apps of the same publisher are installed for this user.
 */
public interface Elephant {
    interface Listener {
        void onInstalledAppsUpdated();
    }

    void addListener(Listener listener);

    boolean isLocalApp(String bundleId);
}
