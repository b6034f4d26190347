package com.google.android.ump;

import android.app.Activity;

import androidx.preference.PreferenceManager;

/**
 * Stand-in for the User Messaging Platform's consent form (see UserMessagingPlatform). Showing it
 * takes the run's "ump.formAnswer" as the user's choice, stores the TCF purpose consents in the
 * default preferences, as the real form does, and marks consent as obtained.
 */
public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private static final int TCF_PURPOSES = 11;

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissedListener) {
        char purpose = "CONSENT".equalsIgnoreCase(System.getProperty("ump.formAnswer")) ? '1' : '0';
        StringBuilder purposeConsents = new StringBuilder();
        for (int i = 0; i < TCF_PURPOSES; i++) {
            purposeConsents.append(purpose);
        }
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", purposeConsents.toString())
                .apply();
        consentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        dismissedListener.onConsentFormDismissed(null);
    }
}
