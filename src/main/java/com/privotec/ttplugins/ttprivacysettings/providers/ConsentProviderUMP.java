/*
 * Wraps Google's User Messaging Platform (UMP) to work out and record GDPR ad consent, on top of
 * the web-form consent provider it extends. manageConsent asks UMP for a consent-info update, then
 * either loads the UMP form or falls back to deriving consent from the stored IAB TCF
 * purpose-consent string; each completion path ends in manageConsentPostProcess, which marks the
 * provider ready and notifies the callback once. The loaded form is shown from the
 * privacy-settings web view or from showConsentForm, and on dismissal the TCF string is re-read,
 * mapped to a ConsentType, written into the cached consent state, and a new form is loaded.
 * handleServerResponse merges the server's ConsentType with the UMP status, and the tracking
 * queries read single purpose digits from shared preferences.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter;
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares mConsentInformation and mConsentForm between the request, load and show callbacks, which
 * may run after the methods that started them have returned.
 */
public class ConsentProviderUMP extends ConsentProviderTTPWebForm {
    private static final String TAG = "ConsentProviderUMP";
    private ConsentForm mConsentForm;
    private ConsentInformation mConsentInformation;
    /**
     * Set to true the first time a request or form load completes, whether it succeeds or fails,
     * and never cleared here; after that, manageConsent returns at once.
     */
    private boolean mProviderReady;
    private final ConsentProviderCallback mCallback;

    /**
     * Reset to false at the start of each handleServerResponse, then set from the UMP consent
     * status.
     */
    private boolean mIsConsentRequired;
    /**
     * Set to true only when UMP reports OBTAINED or REQUIRED, and never cleared in this class.
     */
    private boolean mIsUmpConsentMode;

    public ConsentProviderUMP(TTPAppInfo appInfo, TTPCachedListenableConsentState consentState, String planId, ConsentProviderCallback callback) {
        super(appInfo, consentState, planId, true);
        mCallback = callback;
    }

    /**
     * Returns false only for MIXED_UNKNOWN audiences, so no UMP request is made until the age is
     * known; the caller has to invoke manageConsent again once the age has been set.
     */
    private boolean shouldSendConsentRequest() {
        if (mAudience.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG,"shouldSendConsentRequest:not calling consent since we are mixed mode and age was not set yet.");
            return false;
        }

        return true;
    }

    /**
     * Fallback used when no form can be loaded or the request fails. A known TCF-derived type (PA,
     * NPA or UA) is recorded as is. An UNKNOWN type is recorded as NPA only for adult users in a
     * GDPR jurisdiction whose UMP status is not NOT_REQUIRED; otherwise nothing is set. The status
     * comes from a fresh UMP lookup because mConsentInformation may still be null here.
     */
    private void updateConsentStateOnFailure() {
        Log.d(TAG,"updateConsentStateOnFailure::");
        ConsentType type = getConsentType(getConsentState());
        if (type == ConsentType.UNKNOWN) {
            if (isGdprJurisdiction() && !mAudience.isUnderAged()){
                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mAppInfo.getActivity());
                int status = consentInformation.getConsentStatus();
                if (status != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    mConsentState.setUserExplicitConsent(ConsentType.NPA);
                }
            }
        } else {
            mConsentState.setUserExplicitConsent(type);
        }
    }
    
    @Override
    public void manageConsent() {
        Log.d(TAG,"manageConsent::");
        if (!shouldSendConsentRequest()) {
            Log.d(TAG,"manageConsent::not shouldSendConsentRequest");
            return;
        }
        
        // Prevents a second consent-info request once readiness has been reported.
        if(mProviderReady) {
            Log.d(TAG,"manageConsent::consent is ready");
            return;
        }

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(mAudience.isUnderAged())
                .build();

        mConsentInformation = UserMessagingPlatform.getConsentInformation(mAppInfo.getActivity());
        // Exactly one of the two lambdas runs. Both the failure path and the form-unavailable path
        // apply the fallback and report readiness. When a form is available, readiness is reported
        // only after loadConsentForm finishes.
        mConsentInformation.requestConsentInfoUpdate(
                mAppInfo.getActivity(),
                params,
                () -> {
                    Log.d(TAG,"manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateSuccess:consent=" + getConsent());
                    if (mConsentInformation.isConsentFormAvailable()) {
                        loadConsentForm();
                    } else {
                        // A status of OBTAINED or REQUIRED means consent applies, so a missing
                        // form is recorded as an error before the fallback runs.
                        if (getConsent().equals("OBTAINED") || getConsent().equals("REQUIRED")) {
                            TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_UMP_Form_Not_Available);
                            TTPBreadCrumbs.reportNonFatalException(new Throwable("Consent form should be available but it isn't"));
                        }

                        updateConsentStateOnFailure();
                        manageConsentPostProcess();
                    }
                },
                e -> {
                    Log.d(TAG,"manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:" + e.getMessage());
                    Log.d(TAG,"manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:consent=" + getConsent());
                    TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_UMP_Request_Error);
                    TTPBreadCrumbs.reportNonFatalException(new Throwable(e.getMessage()));
                    updateConsentStateOnFailure();
                    manageConsentPostProcess();
                });

    }

    @Override
    public void showPrivacySettings(String userId, TTPPrivacySettingsDelegate privacySettingsDelegate) {
        Log.d(TAG, "showPrivacySettings::");
        if (isGdprJurisdiction()) {
            Log.d(TAG, "showPrivacySettings:showConsentForm:");
            // In GDPR jurisdictions the web form gets a "showUMP" action that opens the native UMP
            // form. Without a network it shows a dialog instead, and if no form has loaded yet it
            // only logs.
            TTPFormWebView.TTPFormAction action = new TTPFormWebView.TTPFormAction("showUMP", actionData -> {
                Log.d(TAG, "webFormAddActions::showUMP: ");
                if (!isNetworkAvailable()) {
                    showNoInternetConnectionDialog();
                    return;
                }

                if (mConsentForm != null) {
                    showConsentForm();
                } else {
                    Log.d(TAG, "showPrivacySettings:showConsentForm: consent form is null");
                }
            });
            // The user id is passed as null on the GDPR path and forwarded only for other
            // jurisdictions.
            showPrivacyFormWebView(null, privacySettingsDelegate, action);
        } else {
            showPrivacyFormWebView(userId, privacySettingsDelegate, null);
        }
    }

    private void showNoInternetConnectionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage("In order to manage consent please turn on your internet connection.")
                .setTitle("No Internet Connection")
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Turns the UMP status into text, used for logging and for the OBTAINED/REQUIRED check in
     * manageConsent. Returns "null" before the first request has set mConsentInformation.
     */
    private String getConsent(){
        if(mConsentInformation == null){
            return "null";
        }

        switch (mConsentInformation.getConsentStatus()){

            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                return "NOT_REQUIRED";
            case ConsentInformation.ConsentStatus.OBTAINED:
                return "OBTAINED";
            case ConsentInformation.ConsentStatus.REQUIRED:
                return "REQUIRED";
            case ConsentInformation.ConsentStatus.UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Reads the TCF purpose-consent string from the default shared preferences: one '0' or '1' per
     * purpose, so purpose n is at index n-1. Returns null when the key is absent.
     */
    @Nullable
    private String getTCFStringFromSharedPreferences() {
        Context context = mAppInfo.getActivity().getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("IABTCF_PurposeConsents", null);
    }

    /**
     * The ordinal of each constant is sent as the analytics value in sendConsentEvent (DECLINE=0,
     * ACCEPT=1, PARTIAL=2, UNKNOWN=3), so reordering the constants changes the reported numbers.
     */
    enum TTPUMPConsentState {
        DECLINE,
        ACCEPT,
        PARTIAL,
        UNKNOWN,
    }

    /**
     * A string with no '1' gives DECLINE. ACCEPT needs at least one '1', no '0', and a length of
     * at least 11. Everything else is PARTIAL. Examples: "11111111111" is ACCEPT, "1111111111" (10
     * digits) is PARTIAL, "1011" is PARTIAL, and "0000" is DECLINE. A missing key gives UNKNOWN.
     */
    private TTPUMPConsentState getConsentState() {
        String consentsString = getTCFStringFromSharedPreferences();
        if(consentsString != null) {
            Log.d(TAG,"readTCFConsentFlag:IABTCF_PurposeConsents=" + consentsString + " length = " +  consentsString.length());
            if (consentsString.contains("1")) {
                if (!consentsString.contains("0") && consentsString.length() >= 11){
                    return TTPUMPConsentState.ACCEPT;
                } else {
                    return TTPUMPConsentState.PARTIAL;
                }
            } else {
                return TTPUMPConsentState.DECLINE;
            }
        } else {
            Log.d(TAG,"readTCFConsentFlag:IABTCF_PublisherConsent doesn't exist");
            return TTPUMPConsentState.UNKNOWN;
        }
    }
    
    /**
     * Logged only when an analytics instance is set. A JSON error only prints a stack trace, so
     * the event is silently dropped.
     */
    private void sendConsentEvent(TTPUMPConsentState stateTTPUMPConsentState) {
        if (mAnalytics != null) {
            try {
                JSONObject eventData = new JSONObject();
                eventData.put("consent", stateTTPUMPConsentState.ordinal());
                mAnalytics.logEvent(4L, "ttpUmpConsentForm", eventData,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ACCEPT maps to PA, and DECLINE or PARTIAL map to NPA, so any partial consent is treated as
     * non-personalized. UNKNOWN maps to UA for underage users and to UNKNOWN otherwise.
     */
    private ConsentType getConsentType(TTPUMPConsentState state) {
        ConsentType consentType;
        
        switch (state) {

            case ACCEPT:
                consentType = ConsentType.PA;
                break;
            case DECLINE:
            case PARTIAL:
                consentType = ConsentType.NPA;
                break;
            // default shares the UNKNOWN branch.
            default:
            case UNKNOWN:
                if (mAudience.isUnderAged()) {
                    consentType = ConsentType.UA;
                } else {
                    consentType = ConsentType.UNKNOWN;
                }
                break;
        }

        return consentType;
    }

    /**
     * Loaded on the UI thread. Called both during startup and after each form dismissal. On the
     * later calls manageConsentPostProcess does nothing, so a reload only replaces mConsentForm,
     * or on failure re-applies the fallback and records the error.
     */
    private void loadConsentForm() {
        Log.d(TAG,"loadConsentForm:consent=" + getConsent());
        mAppInfo.getActivity().runOnUiThread(() ->
                UserMessagingPlatform.loadConsentForm(
                mAppInfo.getActivity(),
                consentForm -> {
                    Log.d(TAG,"loadConsentForm:onConsentFormLoadSuccess:");
                    mConsentForm = consentForm;
                    manageConsentPostProcess();
                },
                formError -> {
                    Log.d(TAG,"loadConsentForm:onConsentFormLoadFailure:" + formError.getMessage());
                    if (mAnalytics != null){
                        try {
                            JSONObject eventData = new JSONObject();
                            eventData.put("formError", formError.getMessage());
                            eventData.put("errorLocation", "loadConsentForm");
                            mAnalytics.logEvent(4L, "clDumpLoadConsentFormFailure", eventData, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    TTPBreadCrumbs.writeBreadCrumb("consentFailed");
                    TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_UMP_Load_Form_Error);
                    TTPBreadCrumbs.reportNonFatalException(new Throwable(formError.getMessage()));
                    updateConsentStateOnFailure();
                    manageConsentPostProcess();
                }
            ));
    }
    
    /**
     * Idempotent: the callback fires only on the first call, however many success or failure paths
     * reach it.
     */
    private void manageConsentPostProcess() {
        Log.d(TAG,"manageConsentPostProcess:mConsentDone=" + mProviderReady);
        if(!mProviderReady){
            mProviderReady = true;
            mCallback.consentProviderIsReady();
        }
    }

    /**
     * Pauses other popups while the UMP form is visible and resumes them in the dismissal
     * callback. The dismissal callback runs with a null error on a normal close and with an error
     * when showing fails; both cases go on to read consent.
     */
    private void showConsentForm() {
        Log.d(TAG,"showConsentForm:consentUMP=" + getConsent());

        if (mPopupNotifier != null) {
            mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());
        }

        mAppInfo.getActivity().runOnUiThread(() -> mConsentForm.show(
                mAppInfo.getActivity(),
                formError -> {
                    Log.d(TAG,"showConsentForm:onConsentFormDismissed="+getConsent());
                    if(formError != null) {
                        Log.d(TAG,"showConsentForm:formError="+formError.getMessage());

                        if (mAnalytics != null){
                            try {
                                JSONObject eventData = new JSONObject();
                                eventData.put("formError", formError.getMessage());
                                eventData.put("errorLocation", "showConsentForm");
                                mAnalytics.logEvent(4L, "clDumpLoadConsentFormFailure", eventData, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        TTPBreadCrumbs.writeBreadCrumb("consentFailed");
                        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_UMP_Present_Failed);
                        TTPBreadCrumbs.reportNonFatalException(new Throwable(formError.getMessage()));
                    }

                    if (mPopupNotifier != null) {
                        mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, getClass().getSimpleName());
                    }

                    // Consent is read from the TCF string UMP writes rather than from the form
                    // result, so a failed show still applies whatever consent was stored before.
                    TTPUMPConsentState state = getConsentState();
                    sendConsentEvent(state);
                    ConsentType consentType = getConsentType(state);
                    // After the form has been shown, a missing TCF string for an adult becomes NPA
                    // rather than UNKNOWN, so a dismissal without any stored choice is treated as
                    // non-personalized.
                    if (consentType == ConsentType.UNKNOWN) {
                        consentType = ConsentType.NPA;
                    }
                    
                    mConsentState.setUserExplicitConsent(consentType);

                    // Loads a new form so the next show has one. mConsentForm keeps the old form
                    // until that load succeeds.
                    loadConsentForm();
                }
        ));
    }
    
    @Override
    public boolean isProviderReady() {
        return mProviderReady;
    }

    @Override
    public void showConsentForm(TTPPrivacySettingsDelegate privacySettingsDelegate, ConsentFormType formUrl, TTPGDPRExplicitConsentWebViewForm gdprExplicitConsentWebViewForm) {
        Log.d(TAG,"showConsentForm:: ");

        // Both the form type and the web-view form arguments are ignored; only the loaded UMP form
        // can be shown.
        if(mConsentForm != null){
            showConsentForm();
        } else {
            Log.e(TAG,"forwardToConsentFormIfNeeded::consent form UMP is null");
        }
    }

    /**
     * A server type for a non-GDPR jurisdiction, or NE, is passed through unchanged. For GDPR the
     * UMP status decides: NOT_REQUIRED gives NE; OBTAINED gives the TCF-derived type and marks
     * consent required only if the server said UNKNOWN; REQUIRED and UNKNOWN give UNKNOWN and mark
     * consent required. Example: GDPR, server PA, status OBTAINED, string "11111111111" leads to
     * setConsent(PA) with mIsConsentRequired false.
     */
    @Override
    public void handleServerResponse(TTPConsentState consentState, ConsentType type, JurisdictionType jurisdiction) {
        mIsConsentRequired = false;

        if (jurisdiction != JurisdictionType.GDPR || type == ConsentType.NE) {
            consentState.setConsent(type, jurisdiction);
            return;
        }

        // Before any UMP request has run, GDPR users default to NPA.
        if(mConsentInformation == null) {
            consentState.setConsent(ConsentType.NPA, jurisdiction);
            return;
        }

        switch (mConsentInformation.getConsentStatus()){

            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                consentState.setConsent(ConsentType.NE, jurisdiction);
                break;
            case ConsentInformation.ConsentStatus.OBTAINED:
                mIsConsentRequired = (type == ConsentType.UNKNOWN);
                mIsUmpConsentMode = true;
                ConsentType umpType = getConsentType(getConsentState());
                consentState.setConsent(umpType, jurisdiction);
                break;
            case ConsentInformation.ConsentStatus.REQUIRED:
                mIsConsentRequired = true;
                mIsUmpConsentMode = true;
                consentState.setConsent(ConsentType.UNKNOWN, jurisdiction);
                break;
            case ConsentInformation.ConsentStatus.UNKNOWN:
                mIsConsentRequired = true;
                consentState.setConsent(ConsentType.UNKNOWN, jurisdiction);
                break;
        }
    }

    /**
     * True when the string is missing or shorter than 7 characters. Otherwise, both purpose 1
     * (index 0) and purpose 7 (index 6) must be '1'. Example: "1111110" returns false because
     * index 6 is '0'.
     */
    @Override
    public boolean hasUserGrantedConsentToPersonalData() {
        boolean canTrack = true;
        String consentsString = getTCFStringFromSharedPreferences();
        Log.d(TAG,"hasUserGrantedConsentToPersonalData:" + consentsString);
        
        if (consentsString == null || consentsString.length() < 7) {
            return canTrack;
        }

        String purposeConsent1 = consentsString.substring(0,1);
        String purposeConsent7 = consentsString.substring(6,7);
        
        return purposeConsent1.charAt(0) == '1' && purposeConsent7.charAt(0) == '1';
    }

    /**
     * True when the string is missing or shorter than 4 characters. Otherwise, both purpose 3
     * (index 2) and purpose 4 (index 3) must be '1'. Example: "1101" returns false because index 2
     * is '0'.
     */
    @Override
    public boolean hasUserConsentedToPersonalizedAds() {
        boolean canTrack = true;
        String consentsString = getTCFStringFromSharedPreferences();
        Log.d(TAG,"hasUserConsentedToPersonalizedAds:" + consentsString);
        if (consentsString == null || consentsString.length() < 4) {
            return canTrack;
        }

        String purposeConsent3 = consentsString.substring(2,3);
        String purposeConsent4 = consentsString.substring(3,4);

        return purposeConsent3.charAt(0) == '1' && purposeConsent4.charAt(0) == '1';
    }

    /**
     * Without purpose 1 and 7 consent, tracking is still allowed when UMP reports that consent is
     * not required. It is refused when no UMP request has been made yet.
     */
    @Override
    public boolean canTrackUser() {
        if (!hasUserGrantedConsentToPersonalData()) {
            if (mConsentInformation == null) {
                return false;
            }

            return mConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED;
        }

        return true;
    }
    
    public boolean isConsentRequired() {
        return mIsConsentRequired;
    }
    
    public boolean isUmpConsentMode() {
        return mIsUmpConsentMode;
    }
}
