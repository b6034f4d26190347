/*
 * Turns a remote consent mode into its name with ConsentFormTypes.toName, logs it, and sends it to
 * Unity as the OnRemoteConsentModeReady message, whose body is a one-field JSON object keyed
 * consentFormType.
 */
package com.caltavia.ttplugins.privacysettings.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.privacysettings.consent.ConsentFormTypes;

public final class PrivacySettingsDelegate {
    public final TTPUnityMessenger messenger;

    public PrivacySettingsDelegate(TTPUnityMessenger messenger){
        this.messenger = messenger;
    }

    public final void reportRemoteConsentMode(int remoteConsentMode){
        Log.e("TTPUnityPrivacySettingsDelegate", "onRemoteConsentModeReady: " + ConsentFormTypes.toName(remoteConsentMode));
        this.messenger.unitySendMessage("OnRemoteConsentModeReady", "{\"consentFormType\":\"" + ConsentFormTypes.toName(remoteConsentMode) + "\"}");
    }
}
