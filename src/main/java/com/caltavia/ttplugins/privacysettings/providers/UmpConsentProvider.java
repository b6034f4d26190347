/*
 * Runs the Google User Messaging Platform consent flow and turns its result into the app's stored
 * consent type. manageConsent requests fresh consent information and loads the UMP form when one
 * is available. Every path ends in finishConsentProcess, which fires doneCallback once.
 * showPrivacySettings opens the inherited web form, which under GDPR offers a showUMP action that
 * displays the loaded UMP form. On dismissal, the IAB TCF purpose string in default shared
 * preferences is read, mapped to a ConsentType and saved in consentConfig, and a new form is
 * loaded for the next showing.
 */
package com.caltavia.ttplugins.privacysettings.providers;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public final class UmpConsentProvider extends WebFormProvider {
    private static final String TAG = "ConsentProviderUMP";

    /**
     * Results of readTcfConsentFlag. Analytics reports each one minus one, so the logged consent
     * values run from 0 to 3.
     */
    public static final int UMP_CM_NPA = 1;
    public static final int UMP_CM_PA = 2;
    public static final int UMP_CM_OPTIONAL = 3;
    public static final int UMP_CM_USER_DID_NOT_SELECT = 4;

    /**
     * Called once, when the UMP consent information and form are settled.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * Invoked by finishConsentProcess without a null check, so it must be non-null.
     */
    public final DoneCallback doneCallback;
    /**
     * Null until manageConsent first runs; getConsentStatusName reports that case as the string
     * null.
     */
    public ConsentInformation consentInfo;
    /**
     * Set by a successful load. showConsentForm dereferences it, so it must be non-null before a
     * form is shown.
     */
    public ConsentForm consentForm;
    /**
     * Once true, manageConsent returns early and finishConsentProcess does nothing more.
     */
    public boolean consentDone;
    public boolean formReady;
    /**
     * Set from the server answer when the UMP form has to be shown.
     */
    public boolean formRequired;

    public boolean dismissed;

    /**
     * Turns the UMP status into a name used in logs and in manageConsent's check for OBTAINED or
     * REQUIRED.
     */
    public final String getConsentStatusName() {
        if (consentInfo == null) {
            return "null";
        }
        switch (consentInfo.getConsentStatus()) {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                return "NOT_REQUIRED";
            case ConsentInformation.ConsentStatus.REQUIRED:
                return "REQUIRED";
            case ConsentInformation.ConsentStatus.OBTAINED:
                return "OBTAINED";
            case ConsentInformation.ConsentStatus.UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }

    public UmpConsentProvider(TTPAppInfo appInfo, CachedConsentState cachedConsentState, String store, DoneCallback doneCallback) {
        // Passing true selects the TCF variant of the bundled privacy form.
        super(appInfo, cachedConsentState, store, true);
        this.doneCallback = doneCallback;
    }

    /**
     * Under GDPR, the null URL makes showWebForm use the bundled TCF form, and the extra showUMP
     * action lets the page open the UMP form. Elsewhere, the given URL is used when the network is
     * up; otherwise the bundled form is used.
     */
    public final void showPrivacySettings(final String formUrl, PrivacySettingsDelegate delegate) {
        Log.d(TAG, "showPrivacySettings::");
        if (consentConfig.jurisdiction == JurisdictionType.GDPR) {
            Log.d(TAG, "showPrivacySettings:showConsentForm:");
            final TTPFormWebView.TTPFormAction action =
                    new TTPFormWebView.TTPFormAction("showUMP", this::showUmpForm);
                showWebForm(null, delegate, action);
            } else {
                showWebForm(formUrl, delegate, null);
            }
    }

    /**
     * Handler for the page's showUMP action; its argument is not read. Without a network it only
     * shows an alert, and before a form has loaded it only logs.
     */
    public final void showUmpForm(JSONObject jsonObject) {
        Log.d(TAG, "webFormAddActions::showUMP: ");
        if (!TTPUtils.isNetworkAvailable(appInfo.getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appInfo.getActivity());
            builder.setMessage("In order to manage consent please turn on your internet connection.")
                    .setTitle("No Internet Connection")
                    .setNeutralButton("OK", null);

            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        if (consentForm != null) {
            showConsentForm();
        } else {
            Log.d(TAG, "showPrivacySettings:showConsentForm: consent form is null");
        }
    }

    /**
     * Reads the IAB TCF purpose consents string, which holds one 0 or 1 per purpose. Eleven 1s
     * give UMP_CM_PA. 1101, or 1111 (shorter than eleven), give UMP_CM_OPTIONAL. All 0s or an
     * empty string give UMP_CM_NPA. A missing key gives UMP_CM_USER_DID_NOT_SELECT.
     */
    public final int readTcfConsentFlag() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(appInfo.getActivity()
                        .getApplicationContext());

        String purposeConsents = sharedPreferences.getString("IABTCF_PurposeConsents", null);
        if (purposeConsents != null) {
            Log.d(TAG, "readTCFConsentFlag:IABTCF_PurposeConsents=" + purposeConsents + " length = " + purposeConsents.length());
            if (purposeConsents.contains("1")) { // user explicit consent
                if (purposeConsents.contains("0") || purposeConsents.length() < 11) {
                    return UMP_CM_OPTIONAL;
                } else {
                    return UMP_CM_PA;
                }
            } else {
                return UMP_CM_NPA;
            }
        } else {
            Log.d(TAG, "readTCFConsentFlag:IABTCF_PublisherConsent doesn't exist");
            return UMP_CM_USER_DID_NOT_SELECT;
        }
    }

    /**
     * Callback of consentForm.show. An error is reported but does not stop the rest: popups are
     * resumed to match the pause in showConsentForm, the consent state is read and saved, and a
     * new form is loaded.
     */
    public final void onConsentFormDismissed(FormError formError) {
        Log.d(TAG, "showConsentForm:onConsentFormDismissed=" + getConsentStatusName());
        if (formError != null) {
            Log.d(TAG, "showConsentForm:formError=" + formError.getMessage());

            if (analytics != null) {
                try {
                    JSONObject eventObj = new JSONObject();
                    eventObj.put("formError", formError.getMessage());
                    eventObj.put("errorLocation", "showConsentForm");
                    analytics.logEvent(4L,
                            "clDumpLoadConsentFormFailure", eventObj, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            TTPBreadCrumbs.writeBreadCrumb("consentFailed");
            TTPBreadCrumbs.reportNonFatalException(new Throwable(formError.getMessage()));
        }
        if (popupNotifier != null) {
            popupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, "d");
        }
        int tcUmpStatus = readTcfConsentFlag();
        if (analytics != null) {
            try {
                JSONObject eventObj = new JSONObject();
                // The cases cover every value readTcfConsentFlag can return, so consent is always
                // set. For example, UMP_CM_PA is logged as 1.
                switch(tcUmpStatus) {
                    case UMP_CM_PA:
                        eventObj.put("consent", UMP_CM_PA-1);
                        break;
                    case UMP_CM_NPA:
                        eventObj.put("consent", UMP_CM_NPA-1);
                        break;
                    case UMP_CM_OPTIONAL:
                        eventObj.put("consent", UMP_CM_OPTIONAL-1);
                        break;
                    case UMP_CM_USER_DID_NOT_SELECT:
                        eventObj.put("consent", UMP_CM_USER_DID_NOT_SELECT-1);
                        break;
                }
                analytics.logEvent(4L,
                        "ttpUmpConsentForm", eventObj, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Unlike updateConsentStateOnFailure, a user who made no choice here ends up as NPA, or as
        // UA when under age.
        ConsentType consentType;
        if (tcUmpStatus == UMP_CM_PA) {
            consentType = ConsentType.PA;
        } else if (tcUmpStatus == UMP_CM_USER_DID_NOT_SELECT) {
            consentType = audienceInfo.isUnderAge() ?
                    ConsentType.UA : ConsentType.UNKNOWN;
        } else {
            consentType = ConsentType.NPA;
        }

        if (consentType == ConsentType.UNKNOWN) {
            consentType = ConsentType.NPA;
        }
        consentConfig.setUserExplicitConsent(consentType);
        // Loads a replacement form. Its success calls finishConsentProcess, which returns at once
        // after the first run.
        loadConsentForm();
    }

    /**
     * Treats a missing purpose string, or one shorter than seven characters, as consent. Example:
     * 1111110 returns false because purpose 7 is 0.
     */
    public final boolean hasPersonalDataConsent() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(appInfo.getActivity()
                        .getApplicationContext());
        String value = sharedPreferences.getString("IABTCF_PurposeConsents", null);
        Log.d(TAG, "hasUserGrantedConsentToPersonalData:" + value);
        if (value == null || value.length() < 7){
            return true;
        }
        // purposes 1 and 7 must both be consented
        return value.charAt(0) == '1'
                && value.charAt(6) == '1';
    }

    /**
     * The UMP load runs on the UI thread, and either outcome ends in finishConsentProcess. On
     * failure the consent state is first derived from whatever TCF data exists, so doneCallback
     * fires even without a form.
     */
    public final void loadConsentForm() {
        Log.d(TAG, "loadConsentForm:consent=" + getConsentStatusName());
        this.appInfo.getActivity().runOnUiThread(() -> UserMessagingPlatform.loadConsentForm(appInfo.getActivity(),
                consentForm -> {
                    Log.d(TAG, "loadConsentForm:onConsentFormLoadSuccess:");
                    this.consentForm = consentForm;
                    finishConsentProcess();
                },
                formError -> {
                    Log.d(TAG, "loadConsentForm:onConsentFormLoadFailure:" + formError.getMessage());
                    if (analytics != null) {
                        try {
                            JSONObject eventObj = new JSONObject();
                            eventObj.put("formError", formError.getMessage());
                            eventObj.put("errorLocation", "loadConsentForm");
                            analytics.logEvent(4L,
                                    "clDumpLoadConsentFormFailure", eventObj, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    TTPBreadCrumbs.writeBreadCrumb("consentFailed");
                    TTPBreadCrumbs.reportNonFatalException(new Throwable(formError.getMessage()));
                    updateConsentStateOnFailure();
                    finishConsentProcess();
                }));
    }

    /**
     * Entry point for the consent flow. It does nothing while the audience is mixed with age
     * unknown, so it has to be called again once the age is known. It also does nothing after the
     * flow has finished.
     */
    public final void manageConsent() {
        Log.d(TAG, "manageConsent::");
        if (audienceInfo.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "shouldSendConsentRequest:not calling consent since we are mixed mode and age was not set yet.");
            Log.d(TAG, "manageConsent::not shouldSendConsentRequest");
            return;
        }
        if (consentDone) {
            Log.d(TAG, "manageConsent::consent is ready");
            return;
        }

        // Passes the under-age flag to UMP so the request is tagged accordingly.
        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(audienceInfo.isUnderAge())
                        .build();
        // Assigned before the request so the callbacks and getConsentStatusName can read the
        // status it returns.
        consentInfo = UserMessagingPlatform.getConsentInformation(this.appInfo.getActivity());

        consentInfo.requestConsentInfoUpdate(
                this.appInfo.getActivity(), params,
                () -> {
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateSuccess:consent=" + getConsentStatusName());
                    if (consentInfo.isConsentFormAvailable()) {
                        loadConsentForm();
                    } else {
                        // A status of OBTAINED or REQUIRED without an available form is reported
                        // as a non-fatal anomaly. The flow still completes from the stored TCF
                        // data.
                        if (getConsentStatusName().equals("OBTAINED") || getConsentStatusName().equals("REQUIRED")) {
                            TTPBreadCrumbs.reportNonFatalException(new Throwable("Consent form should be available but it isn't"));
                        }
                        updateConsentStateOnFailure();
                        finishConsentProcess();
                    }
                },
                formError -> {
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:" + formError.getMessage());
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:consent=" + getConsentStatusName());
                    TTPBreadCrumbs.reportNonFatalException(new Throwable(formError.getMessage()));
                    // A failed info request takes the same fallback as a missing form.
                    updateConsentStateOnFailure();
                    finishConsentProcess();
                });
    }

    /**
     * The flag is set before the callback, so a nested call from onDone returns without calling it
     * twice.
     */
    public final void finishConsentProcess() {
        Log.d(TAG, "manageConsentPostProcess:mConsentDone=" + consentDone );
        if (consentDone) {
            return;
        }
        consentDone = true;
        doneCallback.onDone();
    }

    /**
     * Pauses other popups while the UMP form is up; onConsentFormDismissed resumes them. Requires
     * consentForm to be loaded.
     */
    public final void showConsentForm(){
        Log.d(TAG, "showConsentForm:consentUMP=" + getConsentStatusName());
        if (popupNotifier != null) {
            popupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, "d");
        }
        this.appInfo.getActivity().runOnUiThread(() -> consentForm.show(appInfo.getActivity(), this::onConsentFormDismissed));
    }

    /**
     * Derives consent from stored TCF data when no form result is available, and saves a known
     * result as is. With no choice and not under age, NPA is saved only under GDPR when UMP does
     * not report NOT_REQUIRED; otherwise consentConfig is left unchanged. Example: an under-age
     * user with no TCF string gets UA.
     */
    public final void updateConsentStateOnFailure() {
        Log.d(TAG, "updateConsentStateOnFailure::");
        int tcUmpStatus = readTcfConsentFlag();

        ConsentType consentType;
        if (tcUmpStatus == UMP_CM_PA) {
            consentType = ConsentType.PA;
        } else if (tcUmpStatus == UMP_CM_USER_DID_NOT_SELECT) {
            consentType = audienceInfo.isUnderAge() ?
                    ConsentType.UA : ConsentType.UNKNOWN;
        } else {
            consentType = ConsentType.NPA;
        }

        if (consentType == ConsentType.UNKNOWN) {
            if (consentConfig.jurisdiction == JurisdictionType.GDPR &&
                    !audienceInfo.isUnderAge() &&
                    UserMessagingPlatform.getConsentInformation(appInfo.getActivity()).getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                consentConfig.setUserExplicitConsent(ConsentType.NPA);
            }
        } else {
            consentConfig.setUserExplicitConsent(consentType);
        }
    }
}
