/*
 * Holds the current consent type and jurisdiction, and copies both into crash breadcrumbs whenever
 * setConsent runs. Explicit user choices go through setUserExplicitConsent, then
 * setConsentWithJurisdiction, then setConsent with reason 1. Subclasses may override setConsent.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;

public class ConsentState {
    /**
     * This stays UNKNOWN until setConsent runs; the managers fall back to cached values while it
     * does.
     */
    public ConsentType consentType = ConsentType.UNKNOWN;
    public JurisdictionType jurisdiction;

    public ConsentState() {
        // The jurisdiction starts as GDPR, and the breadcrumb is set at construction so it exists
        // before any consent.
        this.jurisdiction = JurisdictionType.GDPR;
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, this.jurisdiction.toString());
    }

    public final void setUserExplicitConsent(ConsentType consentType) {
        Log.d("TTPConsentState", "setUserExplicitConsent:: ");
        // Only NPA and PA are accepted as explicit choices; other types are silently ignored, and
        // the current jurisdiction is kept.
        if (consentType == ConsentType.NPA || consentType == ConsentType.PA) {
            setConsentWithJurisdiction(consentType, this.jurisdiction);
        }

    }

    public final void setConsentWithJurisdiction(ConsentType consentType, JurisdictionType jurisdictionType) {
        Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType");
        setConsent(consentType, jurisdictionType, 1);
    }

    /**
     * reason is not read in this class. NE forces jurisdiction NONE whatever is passed; for
     * example, setConsent(NE, CCPA, 1) stores NONE.
     */
    public void setConsent(ConsentType consentType, JurisdictionType jurisdictionType, int reason) {
        Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType+origin");
        this.consentType = consentType;
        if (consentType == ConsentType.NE) {
            this.jurisdiction = JurisdictionType.NONE;
        } else {
            this.jurisdiction = jurisdictionType;
        }
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, this.jurisdiction.toString());
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_STATE, this.consentType.toString());
    }
}
