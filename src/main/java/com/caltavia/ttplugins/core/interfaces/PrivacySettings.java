/*
 * Holds the user's privacy state and reports changes to it. Listener hears of consent updates,
 * ConsentFormListener hears that the consent form is about to show, and TTPIageSetListener hears
 * that an age was set in mixed mode. Queries cover jurisdiction (GDPR, CCPA), consent type,
 * audience mode, age and whether tracking is allowed. Setters change age and consent, and
 * forgetUser drops the user's data.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;

import java.util.HashMap;

/**
 * Consent, jurisdiction and audience (age) state of the user.
 */
public interface PrivacySettings {
    interface Listener {
        void onConsentUpdate();
    }

    interface ConsentFormListener {
        void onConsentFormWillBeShown();
    }

    void addConsentFormListener(ConsentFormListener listener);

    void addListener(Listener listener);

    /**
     * Registers for the callback fired when an age is set while the audience mode is
     * MIXED_UNKNOWN.
     */
    void addListener(TTPIageSetListener listener);

    boolean canTrackUser();

    void forgetUser();

    String getAdvertisingId();

    int getAge();

    AudienceMode getAudienceMode();

    String getAudienceModeStr();

    ConsentType getConsent();

    String getConsentStr();

    String getConsentTCFStringFromSharedPreferences();

    HashMap<String, Object> getPrivacyMap();

    String getVersion();

    boolean gotConsent(ConsentType consent);

    boolean hasUserConsentedToPersonalizedAds();

    boolean hasUserGrantedConsentToPersonalData();

    boolean isCcpaDoNotSellMode();

    boolean isCcpaJurisdiction();

    boolean isGdprJurisdiction();

    boolean isUnderAged();

    /**
     * Age in years. Setting it while the mode is MIXED_UNKNOWN is what fires TTPIageSetListener.
     */
    void setAge(int ageInYears);

    void setConsent(ConsentType consentType);

    boolean shouldShowAgeGate();

    boolean shouldShowPrivacySettings();

    void showPrivacySettings();
}
