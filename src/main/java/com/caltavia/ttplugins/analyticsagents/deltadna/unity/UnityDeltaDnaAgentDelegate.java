/*
 * Forwards one analytics event to Unity as a JSON message with the event name and its parameters
 * under "eventName" and "eventParams". The message goes to the "OnDDNALogEventCalled" handler
 * through the messenger given at construction.
 */
package com.caltavia.ttplugins.analyticsagents.deltadna.unity;

import android.util.Log;

import androidx.annotation.NonNull;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnityDeltaDnaAgentDelegate {
    private static final String TAG = "TTPUnityDeltaDnaAgentDelegate";

    private static final String ON_DDNA_LOG_EVENT_CALLED = "OnDDNALogEventCalled";

    public final TTPUnityMessenger messenger;

    public UnityDeltaDnaAgentDelegate(final TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }

    public final void recordEvent(final String eventName, final @NonNull JSONObject eventParams) {
        Log.d(TAG, "recordEvent: " + eventName + " eventParams=" + eventParams);

        try {
            JSONObject args = new JSONObject();
            args.put("eventName", eventName);
            args.put("eventParams", eventParams);

            // With no messenger the event is only written to the debug log and dropped. If
            // building args throws a JSONException, only the error is logged and nothing is sent.
            if (this.messenger != null) {
                this.messenger.unitySendMessage(ON_DDNA_LOG_EVENT_CALLED, args.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "recordEvent::failed to assemble json message");
        }
    }
}
