/*
 * Forwards native video campaign events to Unity through the shared messenger. Each callback logs
 * and then sends one named message: video start sends the ready message, finish sends
 * request-hide, and click sends request-show.
 */
package com.caltavia.ttplugins.nativecampaign.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.nativecampaign.VideoEventListener;

import org.json.JSONObject;

public final class UnityNativeCampaignDelegate implements VideoEventListener {
    private static final String TAG = "TTPUnityNativeCampaignDelegate";
    public final TTPUnityMessenger messenger;


    public UnityNativeCampaignDelegate(TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public final void onVideoStarted() {
        Log.d(TAG, "onVideoMgrReady");
        // The payload is always an empty JSON object, so Unity receives "{}". Only the message
        // name tells the events apart, and the same holds for the two callbacks below.
        JSONObject data = new JSONObject();
        messenger.unitySendMessage("OnNativeCampaignReady", data.toString());
    }

    @Override
    public final void onVideoFinished() {
        Log.d(TAG, "onRequestHide");
        JSONObject data = new JSONObject();
        messenger.unitySendMessage("OnNativeCampaignRequestHide", data.toString());
    }

    @Override
    public final void onVideoClicked() {
        Log.d(TAG, "onRequestShow");
        JSONObject data = new JSONObject();
        messenger.unitySendMessage("OnNativeCampaignRequestShow", data.toString());
    }
}
