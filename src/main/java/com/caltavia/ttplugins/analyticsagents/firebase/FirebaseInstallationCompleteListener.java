/*
 * Handles the result of an asynchronous installation-ID request for a FirebaseAgent. On success it
 * stores the ID on the agent, sends it to Unity when a messenger is attached, and logs a
 * "firebaseInstallation" event carrying the ID. On failure it only writes a debug log line.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.caltavia.ttplugins.analyticsagents.firebase.unity.UnityMessengerBridge;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseInstallationCompleteListener implements OnCompleteListener<String> {

    public final FirebaseAgent agent;

    public FirebaseInstallationCompleteListener(final FirebaseAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onComplete(@NonNull final Task<String> task) {
        String tag = "FirebaseAgent";

        if (task.isSuccessful()) {
            Log.d(tag, "Installation ID: " + task.getResult());

            // The ID is stored first because the Unity message below reads it back from the agent
            // field.
            agent.firebaseInstallationId = task.getResult();
            // unityBridge is dereferenced without a null check, so it must be set on the agent
            // before this listener runs.
            UnityMessengerBridge unityBridge = agent.unityBridge;
            // forward the installation id to Unity when a messenger is attached
            if (unityBridge.messenger != null) {
                JSONObject installationIdMessage = new JSONObject();
                // A JSON failure is only printed, and the message is still sent, possibly as an
                // empty object.
                try {
                    installationIdMessage.put("installationId", agent.firebaseInstallationId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                unityBridge.messenger.unitySendMessage("OnReceivedInstallationId", installationIdMessage.toString());
            }

            JSONObject installationIdEventParams = new JSONObject();
            try {
                installationIdEventParams.put("installationId", task.getResult());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This event is logged whether or not Unity received the message.
            agent.logEvent("firebaseInstallation", installationIdEventParams, false, false);
        } else {
            Log.d(tag, "Unable to get Installation ID");
        }
    }
}
