/*
 * Runs when service setup completes. It marks the agent ready, takes the AppsFlyer and
 * PrivacySettings services from the service map, and arranges when consent is applied. With no
 * privacy settings service, consent is applied at once. Otherwise a consent-mode preference is
 * written and consent is applied on each later consent update.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

public final class FirebaseSetupListener implements TTPSetupListener {

    public final FirebaseAgent agent;

    public FirebaseSetupListener(final FirebaseAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onSetupComplete(final TTPServiceManager.ServiceMap serviceMap) {
        agent.fbReady = true;
        agent.appsFlyer = serviceMap.getService(AppsFlyer.class);
        agent.privacySettings = serviceMap.getService(PrivacySettings.class);
        Log.v("FirebaseAgent", "onSetupComplete");
        // No privacy service means no later updates, so consent is applied immediately and only
        // this once.
        if (agent.privacySettings == null) {
            agent.applyConsent();
        } else {
            // Needs a TTPAppInfo service with an activity, because the default shared preferences
            // are opened from it. apply() writes the value asynchronously.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(serviceMap.getService(TTPAppInfo.class)
                    .getActivity());
            preferences.edit().putInt("IABTCF_EnableAdvertiserConsentMode", 1).apply();
            // No applyConsent call happens on this path until the first onConsentUpdate fires.
            agent.privacySettings.addListener(new PrivacySettings.Listener() {
                @Override
                public void onConsentUpdate() {
                    Log.v("FirebaseAgent", "onConsentUpdate");
                    agent.applyConsent();
                }
            });
        }
    }
}
