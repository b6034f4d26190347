/*
 * Handles the server side of the consent form: it takes consent choices from the form, posts
 * consent and forget-user requests to the privacy backend, and resets tracking identifiers when
 * the user asks to be forgotten. Collaborators come from the service map, and AppsFlyer may be
 * bound later through a setup listener. ConsentSessionListener fills advertisingId at app start
 * and replays failed sends on new sessions, using the failedServerData and
 * failedServerForgetRequestSend flags in local storage. Each send runs on its own thread, then
 * sets consentSynced or forgetSynced and calls manageConsent on config cast to ConsentManagerImpl.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsentManager extends ConsentFormBase {
    public final CachedConsentState consentStore;
    public final TTIDProvider ttidProvider;
    /**
     * Holds the remote and local form versions; which one is posted depends on network
     * availability at send time.
     */
    public final PrivacySettingsConsentForm consentVersions;
    /**
     * This is set to false in the constructor, so the payload's form type is always
     * ConsentFormTypes.toName(2).
     */
    public final boolean useAlternateForm;
    public final String store;
    public final String baseUrl;
    /**
     * Not final, because it may be null at construction and filled in later by the setup listener;
     * every use checks it for null.
     */
    public AppsFlyer appsFlyer;
    /**
     * This may be null; forgetUser and sendForgetRequest skip it in that case.
     */
    public final Analytics analytics;
    public final TTPLocalStorage localStorage;
    public final TTPHttpConnectorFactory httpConnectorFactory;
    public final TTPAppInfo appInfo;
    public String advertisingId;
    /**
     * Set after a consent post finishes with any HTTP outcome; a JSONException leaves it
     * unchanged.
     */
    public boolean consentSynced;
    /**
     * Set after a forget post finishes with any HTTP outcome; a JSONException leaves it unchanged.
     */
    public boolean forgetSynced;

    public ConsentManager(TTPServiceManager.ServiceMap services, ConsentFormBase.ConsentFormTag formTag, String store, String baseUrl, CachedConsentState cachedConsentState, TTIDProvider ttidProvider, PrivacySettingsConsentForm privacySettingsConsentForm) {
        super(formTag);
        TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
        TTPAppLifeCycleMgr appLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        this.localStorage = services.getService(TTPLocalStorage.class);
        this.httpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
        this.analytics = services.getService(Analytics.class);
        this.appsFlyer = services.getService(AppsFlyer.class);
        // When AppsFlyer is not yet registered, the listener assigns it once service setup reports
        // in, so forget requests sent before then leave out its ID.
        if (appsFlyer == null) {
            TTPServiceManager serviceManager = services.getService(TTPServiceManager.class);
            serviceManager.addSetupListener(it -> {
                appsFlyer = it.getService(AppsFlyer.class);
            });
        }
        this.consentStore = cachedConsentState;
        this.appInfo = appInfo;
        this.useAlternateForm = false;
        this.baseUrl = baseUrl;
        this.store = store;
        this.ttidProvider = ttidProvider;
        this.consentVersions = privacySettingsConsentForm;
        // The listener keeps this manager and reads appInfo and localStorage from it, and it
        // writes advertisingId.
        appLifeCycleMgr.register(new ConsentSessionListener(this));
    }


    public void sendConsentToServer() {
        // With no ID, no thread starts; the flag makes the next new session retry.
        if (advertisingId == null) {
            Log.d("TTPConsent", "Server Failure - Cannot send Set Consent to server - missing IDFA");
            localStorage.setBoolean("failedServerData", true);
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject consentDataJson = new JSONObject();
                    HttpConnector httpConnector = httpConnectorFactory.createHttpConnector();
                    if (ttidProvider.getTTID() != null) {
                        consentDataJson.put("userId", ttidProvider.getTTID());
                    }
                    consentDataJson.put("ttClientId", TTPUtils.getTTClientId(localStorage));
                    consentDataJson.put("idfa", advertisingId);
                    consentDataJson.put("bundleId", appInfo.getAppId());
                    consentDataJson.put("store", store);
                    // When consent is still UNKNOWN in memory, the values cached in local storage
                    // supply the mode.
                    if (consentStore.consentType != ConsentType.UNKNOWN) {
                        consentDataJson.put("consentMode", consentStore.consentType.toString());
                    } else {
                        // no consent in memory yet: fall back to the locally cached mode and jurisdiction
                        JurisdictionType jurisdictionType = JurisdictionType.GDPR;
                        // Only the breadcrumbs and the payload change on this path; consentStore
                        // keeps UNKNOWN.
                        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, jurisdictionType.toString());
                        ConsentType consentType = ConsentType.fromString(consentStore.localStorage.getString("psdkLocalConsentMode"));
                        jurisdictionType = JurisdictionType.fromString(consentStore.localStorage.getString("cachedJurisdiction"));
                        Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType");
                        Log.d("TTPConsentState", "setConsent:: mode+jurisdictionType+origin");
                        if (consentType == ConsentType.NE) {
                            jurisdictionType = JurisdictionType.NONE;
                        }
                        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.JURISDICTION, jurisdictionType.toString());
                        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_STATE, consentType.toString());
                        consentDataJson.put("consentMode", consentType.toString());
                    }
                    // The version is chosen on the worker thread: with a network it is the remote
                    // form's version, without one the local form's.
                    consentDataJson.put("consentVersion", TTPUtils.isNetworkAvailable(appInfo.getActivity()) ? consentVersions.remoteForm.version : consentVersions.localForm.version);
                    consentDataJson.put("consentFormType", ConsentFormTypes.toName(!useAlternateForm ? 2 : 3));
                    // The post blocks the worker thread, not the caller.
                    Pair<Integer, String> response = httpConnector.postData(baseUrl + "/privacy/rest/consent/user/set", consentDataJson.toString(), 4000, true);
                    // A null response or any status other than 200 sets the retry flag for the
                    // next new session.
                    if (response != null && response.first == HttpURLConnection.HTTP_OK) {
                        Log.d("TTPConsent", "SetConsent was sent to server successfully");
                        Log.d("TTPConsent", "SetConsent params: " + consentDataJson.toString());
                        localStorage.setBoolean("failedServerData", false);
                    } else {
                        Log.d("TTPConsent", "Failed sending log to the server. Retrying in the next session");
                        localStorage.setBoolean("failedServerData", true);
                    }
                    // This is set after both outcomes, before manageConsent runs.
                    consentSynced = true;
                    ((ConsentManagerImpl) config).manageConsent();
                } catch (JSONException e) {
                    Log.e("TTPConsent", "json exception while parsing server response - " + e.getMessage());
                }
            }
        };
        new Thread(task).start();
    }

    public void registerFormActions(TTPFormWebView formWebView) {
        // Routes the form's two actions, forgetUser and setConsent, to this manager.
        formWebView.mapAction("forgetUser", this::forgetUser);
        formWebView.mapAction("setConsent", this::setConsentFormAction);
    }


    public void setConsentFormAction(JSONObject obj) {
        Log.d("TTPConsent", "mSetConsentFormAction: " + obj);
        String consentTypeParam = obj.optString("consentType", "");
        // A missing or empty consentType is ignored.
        if (consentTypeParam.isEmpty()) {
            return;
        }
        ConsentType consentType = ConsentType.fromString(consentTypeParam);
        // Unrecognised strings map to UNKNOWN and are dropped.
        if (consentType != ConsentType.UNKNOWN) {
            consentStore.setUserExplicitConsent(consentType);
        }
    }

    public void forgetUser(JSONObject obj) {
        // The Unity delegate is optional; when it exists, OnForgetMe is sent to Unity before any
        // identifiers change.
        PrivacySettingsDelegate unityDelegate = ((ConsentManagerImpl) config).unityDelegate;
        if (unityDelegate != null) {
            Log.d("TTPUnityPrivacySettingsDelegate", "onForgetMe:");
            unityDelegate.messenger.unitySendMessage("OnForgetMe", "");
        }
        // This runs before sendForgetRequest, whose worker thread reads ttClientId from
        // localStorage later.
        TTPUtils.replaceClientId(localStorage);
        if (analytics != null) {
            analytics.forgetUser();
        }
        if (appsFlyer != null) {
            appsFlyer.forgetUser();
        }
        // Passing true also sets local consent to NPA after the request starts.
        sendForgetRequest(true);
    }

    public void sendForgetRequest(boolean doUnityTellConsent) {
        // Returning here also skips the NPA update at the end, so a forget made without an ID
        // leaves local consent unchanged.
        if (advertisingId == null) {
            Log.d("TTPConsent", "Forget me was not sent to server - failure");
            localStorage.setBoolean("failedServerForgetRequestSend", true);
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject consentDataJson = new JSONObject();
                    HttpConnector httpConnector = httpConnectorFactory.createHttpConnector();
                    consentDataJson.put("idfa", advertisingId);
                    // A forget request always reports NPA together with forgetUser true.
                    consentDataJson.put("consentMode", ConsentType.NPA.toString());
                    consentDataJson.put("forgetUser", true);
                    consentDataJson.put("bundleId", appInfo.getAppId());
                    consentDataJson.put("store", store);
                    if (ttidProvider.getTTID() != null) {
                        consentDataJson.put("userId", ttidProvider.getTTID());
                    }
                    consentDataJson.put("ttClientId", TTPUtils.getTTClientId(localStorage));
                    if (appsFlyer != null) {
                        // The JSON key is whatever name AppsFlyer reports for its Firebase user
                        // property.
                        consentDataJson.put(appsFlyer.getNameForFirebaseUserProperty(), appsFlyer.getAppsflyerId());
                    }
                    if (analytics != null) {
                        String customerUserId = analytics.getCustomerUserId();
                        // The optional analytics IDs are added only when they are non-null.
                        if (customerUserId != null) {
                            consentDataJson.put("ddnaUserId", customerUserId);
                        }
                        String firebaseInstanceId = analytics.getFirebaseInstanceId();
                        if (firebaseInstanceId != null) {
                            consentDataJson.put("firebaseInstanceId", firebaseInstanceId);
                        }
                    }
                    Pair<Integer, String> response = httpConnector.postData(baseUrl + "/privacy/rest/consent/user/forget", consentDataJson.toString(), 4000, true);
                    if (response != null && response.first == HttpURLConnection.HTTP_OK) {
                        Log.d("TTPConsent", "Forget me was sent to server successfully");
                        localStorage.setBoolean("failedServerForgetRequestSend", false);
                    } else {
                        // The status code is logged only when a response exists; a null response
                        // logs just the failure line.
                        if (response != null) {
                            Log.e("TTPConsent", "server error for forget request - " + response.first);
                        }
                        Log.d("TTPConsent", "Forget me was not sent to server - failure");
                        localStorage.setBoolean("failedServerForgetRequestSend", true);
                    }
                    // This is set after both outcomes, before manageConsent runs.
                    forgetSynced = true;
                    ((ConsentManagerImpl) config).manageConsent();
                } catch (JSONException e) {
                    Log.e("TTPConsent", "json exception creating request - " + e.getMessage());
                    Log.d("TTPConsent", "Forget me was not sent to server - failure");
                    // Unlike the consent send, a JSONException here still sets the retry flag.
                    localStorage.setBoolean("failedServerForgetRequestSend", true);
                }
            }
        };
        new Thread(task).start();
        if (doUnityTellConsent) {
            // This runs on the calling thread right after the worker starts, so local consent
            // becomes NPA without waiting for the server; the current jurisdiction is kept and the
            // reason is 1.
            consentStore.setConsent(ConsentType.NPA, consentStore.jurisdiction, 1);
        }
    }
}
