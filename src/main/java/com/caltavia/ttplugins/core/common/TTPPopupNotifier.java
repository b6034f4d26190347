/*
 * Fans out popup action requests to each registered listener, starting with the Unity core
 * delegate given at construction. Listeners sit in a hash set, so adding the same one twice has no
 * effect, and calls follow no fixed order.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.util.HashSet;
import java.util.Set;

public class TTPPopupNotifier implements PopupNotifier
{
    private static final String TAG = "TTPPopupNotifier";

    private final Set<NotifyPopupListener> mPopupListeners = new HashSet<>();

    public TTPPopupNotifier(TTPUnityCoreDelegate popupNotifierListener) {

        mPopupListeners.add(popupNotifierListener);
    }

    /**
     * Runs synchronously on the caller's thread.
     */
    private void notifyPopupListeners(Action action, String popupId) {
        for (NotifyPopupListener popupListener : mPopupListeners) {
            popupListener.onPopupStatusChanged(action, popupId);
        }
    }

    public void addPopupListener(NotifyPopupListener listener) {
        mPopupListeners.add(listener);
    }

    @Override
    public void requestPopupAction(Action action, String popupId) {
        Log.d(TAG, "requestPopupAction::action = " + action.name() + ", source = " + popupId);
        notifyPopupListeners(action, popupId);
    }
}
