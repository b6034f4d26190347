/*
 * Loads and shows the promotion page by key, from the current activity or from another one.
 * Listeners hear of load results, showing, closing and failed shows, with a reason for each
 * failure.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.app.Activity;

/**
 * The promotion page ("stand").
 */
public interface Stand {
    interface Listener {
        enum FailReason {
            ALREADY_SHOWN,
            NETWORK_UNAVAILABLE,
            NOT_READY,
            /**
             * The popup manager declined to show the page at this moment.
             */
            POPUPS_MGR_DECLINED,
            PROMOTION_PATH_UNKNOWN
        }

        void onWillShow();

        void onDidClose();

        void onDidFailShow(FailReason reason);

        void onLoaded();

        void onFailLoading(String error);
    }

    boolean isStandReady();

    boolean showStand(String promotionKey);

    void showStandFromAnotherActivity(Activity activity, String promotionType);

    void addListener(Listener listener);
}
