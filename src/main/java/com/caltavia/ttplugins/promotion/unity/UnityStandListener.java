/*
 * Forwards promotion stand lifecycle callbacks to Unity as named messages. A close and a failed
 * show both send "OnPromotionClosed" with an empty payload. A finished load and a failed load both
 * send "OnPromotionLoaded", told apart by the "loaded" boolean. The failure case also carries an
 * "error" string. onWillShow only logs.
 */
package com.caltavia.ttplugins.promotion.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.Stand;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnityStandListener implements Stand.Listener {
    private static final String LOG_TAG = "TTPUnityPromotionDelegate";

    public final TTPUnityMessenger messenger;

    public UnityStandListener(final TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void onWillShow() {
        Log.d(LOG_TAG, "onShown");
    }

    @Override
    public void onDidClose() {
        Log.d(LOG_TAG, "onClosed");
        messenger.unitySendMessage("OnPromotionClosed", "");
    }

    @Override
    public void onDidFailShow(Stand.Listener.FailReason reason) {
        Log.d(LOG_TAG, "onShowFailed");
        messenger.unitySendMessage("OnPromotionClosed", "");
    }

    @Override
    public void onLoaded() {
        Log.d(LOG_TAG, "OnLoaded");
        JSONObject object = new JSONObject();
        try {
            // The JSONException from put is ignored, so a message is still sent even if the object
            // stays empty.
            object.put("loaded", true);
        } catch (JSONException ignored) {

        }
        messenger.unitySendMessage("OnPromotionLoaded", object.toString());
    }

    @Override
    public void onFailLoading(String error) {
        Log.d(LOG_TAG, "onFailedLoading error: " + error);
        JSONObject object = new JSONObject();
        try {
            object.put("loaded", false);
            // A null error is sent as an empty string so Unity always receives the "error" key on
            // failure.
            object.put("error", error == null ? "" : error);
        } catch (JSONException ignored) {

        }
        messenger.unitySendMessage("OnPromotionLoaded", object.toString());
    }
}
