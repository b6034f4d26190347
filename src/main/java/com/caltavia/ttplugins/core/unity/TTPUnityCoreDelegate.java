/*
 * Relays popup visibility, remote configuration updates and new-session starts from the native
 * side to Unity through a TTPUnityMessenger. As a PopupNotifier listener it maps PAUSE to a
 * popup-shown message and RESUME to a popup-closed message. As a lifecycle listener it reacts only
 * to resumes that start a new session. Each message is a name plus a string payload, which is
 * empty except for the configuration JSON.
 */
package com.caltavia.ttplugins.core.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

public class TTPUnityCoreDelegate extends AppLifeCycleOptionalListener implements PopupNotifier.NotifyPopupListener {
    private static final String TAG = "TTPUnityCoreDelegate";
    /**
     * This is set once in the constructor, and only onResume checks it for null before use.
     */
    private final TTPUnityMessenger mUnityMessenger;
    ///////////////////////////////////////////////////////////////////////////
    public TTPUnityCoreDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }
    ///////////////////////////////////////////////////////////////////////////
    public void onPopupClosed() {
        Log.d(TAG, "onPopupClosed");
        // The payload is empty because the message name alone tells Unity the popup has gone.
        mUnityMessenger.unitySendMessage("OnPopupClosed", "");
    }
    ///////////////////////////////////////////////////////////////////////////
    public void onPopupShown() {
        Log.d(TAG, "onPopupShown");
        mUnityMessenger.unitySendMessage("OnPopupShown", "");
    }
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onPopupStatusChanged(PopupNotifier.Action action, String name) {
        Log.d(TAG, "onPopupStatusChanged::action = " + action.name() + ", source = " + name);

        // PAUSE means a popup now covers the app and RESUME means it has left; any other action
        // sends nothing.
        if (action == PopupNotifier.Action.PAUSE) {
            onPopupShown();
        } else if (action == PopupNotifier.Action.RESUME) {
            onPopupClosed();
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    public void onRemoteConfigUpdate(JSONObject json) {
        Log.d(TAG, "onRemoteConfigUpdate");
        // A null json sends an empty string rather than "null", so Unity receives a string payload
        // either way.
        mUnityMessenger.unitySendMessage("OnRemoteConfigUpdate", ((json != null) ? json.toString() : ""));
    }
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        // Plain resumes within the same session send nothing; TTPSessionMgr decides from
        // sessionState whether a new session began.
        if (TTPSessionMgr.isNewSession(sessionState)) {
            if (mUnityMessenger != null) {
                mUnityMessenger.unitySendMessage("OnNewTTPSession", "");
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
}
