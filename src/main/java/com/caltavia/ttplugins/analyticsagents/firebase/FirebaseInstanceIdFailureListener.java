/*
 * Logs a failed instance-ID request under the "FirebaseAgent" tag and does nothing else, leaving
 * the agent untouched.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public final class FirebaseInstanceIdFailureListener implements OnFailureListener {

    @Override
    public final void onFailure(@NonNull final Exception e) {
        Log.d("FirebaseAgent", "getInstanceId failed - " + e);
    }
}
