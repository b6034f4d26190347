/*
 * Times how long an ad show runs for the popups manager by adding up the periods between resume
 * and pause. It writes straight into the manager's shared fields adShowExtra, adShowStartTime,
 * adShowDuration and isAdShowPaused. When adShowExtra is empty, the first callback's extra becomes
 * the key, and later callbacks with a different extra are ignored.
 */
package com.caltavia.ttplugins.popupmgr;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;

public final class PopupAdShowListener implements TTPAppLifeCycleMgr.AdShowListener
{
    private final static String TAG = "TTPPopupsMgrImpl";
    public final TTPPopupsMgrImpl popupsMgr;
    public PopupAdShowListener(TTPPopupsMgrImpl popupsMgr) {
        this.popupsMgr = popupsMgr;
    }

    @Override
    public final void onPaused(String extra) {
        Log.d(TAG, "AdShow::onPaused:" + extra);
        // If no key is set yet, the extra is adopted and this pause is still counted against
        // whatever adShowStartTime already holds. adShowExtra must be non-null here.
        if (popupsMgr.adShowExtra.isEmpty()) {
            popupsMgr.adShowExtra = extra;
        }
        if (!popupsMgr.adShowExtra.equals(extra)) {
            return;
        }
        // Example: adShowStartTime is 1000 ms and the pause arrives at 4000 ms, so 3000 is added
        // to adShowDuration.
        long trackedPeriod = System.currentTimeMillis() - popupsMgr.adShowStartTime;
        popupsMgr.adShowDuration += trackedPeriod;
        popupsMgr.isAdShowPaused = true;
        Log.d(TAG, "pauseTrackingAdShow::tracked period=" + trackedPeriod + "; total time=" + popupsMgr.adShowDuration);
    }

    @Override
    public final void onResume(String extra) {
        Log.d(TAG, "AdShow::onResume:" + extra);
        // Unlike pause, a resume that only adopts the key returns without restarting the clock.
        if (popupsMgr.adShowExtra.isEmpty()) {
            popupsMgr.adShowExtra = extra;
            return;
        }
        if (!popupsMgr.adShowExtra.equals(extra)) {
            return;
        }
        // Restarting the clock means the next matching pause measures only the time since this
        // resume, so paused time is never counted.
        popupsMgr.adShowStartTime = System.currentTimeMillis();
        popupsMgr.isAdShowPaused = false;
        Log.d(TAG, "resumeTrackingAdShow::mAdShowStartTimestamp=" + popupsMgr.adShowStartTime);
    }
}
