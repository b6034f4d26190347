package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the User Messaging Platform's consent information (see UserMessagingPlatform). The
 * status is kept in the app's preferences, as the real SDK keeps it across runs.
 */
public class ConsentInformation {

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final String PREFS = "ump_consent_information";
    private static final String KEY_STATUS = "consentStatus";

    final Context context;

    ConsentInformation(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean inEea() {
        return "EEA".equalsIgnoreCase(System.getProperty("ump.debugGeography"));
    }

    /**
     * Asks for the user's region: in the EEA an answer already given stays, otherwise consent is
     * required. A user tagged under the age of consent is not asked.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        int status;
        if (!inEea() || params.tagForUnderAgeOfConsent) {
            status = ConsentStatus.NOT_REQUIRED;
        } else if (getConsentStatus() == ConsentStatus.OBTAINED) {
            status = ConsentStatus.OBTAINED;
        } else {
            status = ConsentStatus.REQUIRED;
        }
        setConsentStatus(status);
        successListener.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return preferences().getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        preferences().edit().putInt(KEY_STATUS, status).apply();
    }

    public boolean isConsentFormAvailable() {
        int status = getConsentStatus();
        return status == ConsentStatus.REQUIRED || status == ConsentStatus.OBTAINED;
    }
}
