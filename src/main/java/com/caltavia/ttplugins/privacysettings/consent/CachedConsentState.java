/*
 * A ConsentState that persists and broadcasts changes. After the parent stores the new values, it
 * writes the jurisdiction and consent mode to local storage. It then passes the form mode to every
 * registered listener, but only once notifyEnabled is true.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;

import java.util.ArrayList;

public final class CachedConsentState extends ConsentState
{
    public interface ConsentChangeListener
    {
        void onConsentChanged(int consentMode);
    }

    /**
     * Starts false through the initializer below, so listeners get no calls until it is set to
     * true.
     */
    public boolean notifyEnabled;

    public final ArrayList<ConsentChangeListener> listeners;
    public final TTPLocalStorage localStorage;

    public final AudienceInfo audienceState;

    {
        notifyEnabled = false;
    }

    public CachedConsentState(TTPLocalStorage localStorage, AudienceInfo audienceState)
    {
        super();

        this.localStorage = localStorage;
        this.audienceState = audienceState;
        listeners = new ArrayList<ConsentChangeListener>();
    }

    @Override
    public final void setConsent(ConsentType consentType, JurisdictionType jurisdictionType, int consentFormMode)
    {
        String TAG = "TTPCachedListenableConsentState";

        Log.d(TAG, "setConsent:: ");

        // The parent runs first, so consentType and jurisdiction already hold the new values when
        // they are cached and broadcast.
        super.setConsent(consentType, jurisdictionType, consentFormMode);

        // consent set with form mode 4 is not cached
        if (consentFormMode != 4) {
            // Nothing is written when the jurisdiction is NONE or the consent is UNKNOWN, which
            // leaves the previously stored values in place.
            if (jurisdiction != JurisdictionType.NONE && this.consentType != ConsentType.UNKNOWN) {
                localStorage.setString("cachedJurisdiction", jurisdiction.toString());
                localStorage.setString("psdkLocalConsentMode", this.consentType.toString());
            }
        }

        Log.d(TAG, "notifyConsentChanged:: ");
        // UNKNOWN consent is never broadcast. A change made with form mode 4 is still broadcast
        // even though it was not cached.
        if (!notifyEnabled || this.consentType == ConsentType.UNKNOWN) {
            return;
        }

        for (CachedConsentState.ConsentChangeListener listener : listeners) {
            listener.onConsentChanged(consentFormMode);
        }
    }
}
