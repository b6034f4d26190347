/*
 * Lifecycle listener that tells the Unity side a gameEnded event happened when the app stops, for
 * the DeltaDNA agent it was built with. It builds the message {"eventName":"gameEnded"} and sends
 * it to the Unity method OnDDNALogEventCalled through the messenger of the agent's delegate. It
 * does nothing when the agent has no delegate or the delegate has no messenger.
 */
package com.caltavia.ttplugins.analyticsagents.deltadna;

import android.util.Log;

import com.caltavia.ttplugins.analyticsagents.deltadna.unity.UnityDeltaDnaAgentDelegate;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeltaDNALifeCycleListener extends AppLifeCycleOptionalListener {
    public final DeltaDNAAgent agent;

    public DeltaDNALifeCycleListener(DeltaDNAAgent deltaDNAAgent) {
        this.agent = deltaDNAAgent;
    }

    @Override
    public final void onStop() {
        // The superclass handler runs before the message is built.
        super.onStop();
        Log.d("DeltaDNAAgent", "onStop:gameEnded");
        UnityDeltaDnaAgentDelegate delegate = this.agent.unityDelegate;
        Log.d("TTPUnityDeltaDnaAgentDelegate", "recordEvent: gameEnded");
        try {
            JSONObject message = new JSONObject();
            message.put("eventName", "gameEnded");
            TTPUnityMessenger messenger = delegate != null ? delegate.messenger : null;
            if (messenger != null) {
                // Sent directly, not through logEvent, so no params are added and nothing is
                // stored if the send fails.
                messenger.unitySendMessage("OnDDNALogEventCalled", message.toString());
            }
        } catch (JSONException e) {
            Log.e("TTPUnityDeltaDnaAgentDelegate", "recordEvent::failed to assemble json message");
        }
    }
}
