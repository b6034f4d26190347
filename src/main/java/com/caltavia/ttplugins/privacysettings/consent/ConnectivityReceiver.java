/*
 * Refreshes the consent manager's connected flag on every broadcast it receives. When the network
 * is available, it asks the consent manager to request the user id from the server.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPUtils;

public final class ConnectivityReceiver extends BroadcastReceiver
{
    public final ConsentManagerImpl consentManager;

    public ConnectivityReceiver(ConsentManagerImpl consentManager) {
        super();

        this.consentManager = consentManager;
    }

    // Called when the BroadcastReceiver is receiving an Intent broadcast.
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The flag is overwritten on every broadcast, offline results included, using the consent
        // manager's current activity.
        consentManager.connected = TTPUtils.isNetworkAvailable(consentManager.appInfo.getActivity());

        final String TAG = "TTPConsent";
        Log.d(TAG, "onConnectivityChanged:: connected - " + consentManager.connected);
        // While offline, no request is made, and the flag stays false until a later broadcast.
        if (consentManager.connected) {
            consentManager.requestUserIdFromServer();
        }
    }
}
