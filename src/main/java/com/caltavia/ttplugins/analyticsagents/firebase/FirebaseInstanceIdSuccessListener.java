package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

public final class FirebaseInstanceIdSuccessListener implements OnSuccessListener<String> {

    public final FirebaseAgent agent;

    public FirebaseInstanceIdSuccessListener(final FirebaseAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onSuccess(final String token) {
        // A null token is stored as null but logged as an empty string.
        Log.d("IID_TOKEN", (token == null) ? "" : token);
        this.agent.firebaseInstanceId = token;
    }
}
