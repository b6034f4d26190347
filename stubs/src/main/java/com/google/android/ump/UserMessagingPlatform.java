package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which the registry
 * does not serve. The run decides what the platform answers, as the real SDK's debug settings do:
 * the system property "ump.debugGeography" ("EEA" or "NOT_EEA", the default) gives the user's
 * region, and "ump.formAnswer" ("CONSENT" or "DO_NOT_CONSENT", the default) is the choice the user
 * makes on the form. In the EEA consent is REQUIRED until the form is answered, then OBTAINED;
 * elsewhere, or for a user tagged under the age of consent, it is NOT_REQUIRED and no form is
 * available.
 */
public final class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        ConsentInformation consentInformation = getConsentInformation(context);
        if (consentInformation.isConsentFormAvailable()) {
            successListener.onConsentFormLoadSuccess(new ConsentForm(consentInformation));
        } else {
            failureListener.onConsentFormLoadFailure(new FormError("No available form can be built."));
        }
    }
}
