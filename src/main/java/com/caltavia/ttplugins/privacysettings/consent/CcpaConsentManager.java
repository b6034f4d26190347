/*
 * Keeps CCPA "do not sell" consent in step with the web form, a local ad-restriction flag and the
 * privacy backend. The manager registers itself on the shared CachedConsentState, so every consent
 * change reaches onConsentChanged, which writes gad_rdp only under CCPA jurisdiction. The form's
 * setDoNotSell action feeds consent types into that store. At app start the lifecycle listener
 * fetches the advertising ID, either at once or later through CcpaAdvertisingIdUpdater. On each
 * new session it retries the server post if failedServerDataCcpa is set. sendCcpaDataToServer
 * posts on a fresh thread, records the outcome in that flag and then calls manageConsent on
 * config.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class CcpaConsentManager extends ConsentFormBase implements CachedConsentState.ConsentChangeListener {
    public final CachedConsentState consentStore;
    public final TTIDProvider ttidProvider;
    public final TTPLocalStorage localStorage;
    public final TTPHttpConnectorFactory httpConnectorFactory;
    public final TTPAppInfo appInfo;
    /**
     * Null until the ad info arrives, and every send is refused while it is null; it is written
     * from the lifecycle callback and the updater, then read on the worker thread.
     */
    public String advertisingId;
    public final String store;
    public final String baseUrl;
    /**
     * Becomes true after a post attempt finishes with any HTTP outcome; a JSONException leaves it
     * unchanged.
     */
    public boolean serverSynced = false;

    public CcpaConsentManager(TTPServiceManager.ServiceMap services, ConsentFormBase.ConsentFormTag formTag, String store, String baseUrl, CachedConsentState cachedConsentState, TTIDProvider ttidProvider) {
        super(formTag);
        this.store = store;
        this.baseUrl = baseUrl;
        this.ttidProvider = ttidProvider;

        TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
        TTPAppLifeCycleMgr appLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        this.localStorage = services.getService(TTPLocalStorage.class);
        this.httpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
        this.consentStore = cachedConsentState;
        // From here on, every change made through the shared store calls onConsentChanged.
        consentStore.listeners.add(this);
        this.appInfo = appInfo;
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                // The ID is looked up only at APP_START; if the lookup returns null here, the
                // updater may still deliver the ID later.
                if (sessionState == TTPSessionMgr.SessionState.APP_START) {
                    TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(appInfo.getActivity(), new CcpaAdvertisingIdUpdater(CcpaConsentManager.this));
                    if (adInfo != null) {
                        advertisingId = adInfo.getId();
                    }
                }
                // Replays a send that failed earlier; if advertisingId is still null, the send
                // sets the flag again and returns.
                if (TTPSessionMgr.isNewSession(sessionState)) {
                    //send failure logs if needed
                    if (localStorage.getBoolean("failedServerDataCcpa", false)) {
                        sendCcpaDataToServer();
                    }
                }
            }
        });
    }

    public void sendCcpaDataToServer() {
        Log.d("TTPConsent", "sendServerCcpaData: ");
        // With no ID, no thread starts, and the flag makes the next new session try again.
        if (advertisingId == null) {
            Log.d("TTPConsent", "Server Failure - Cannot send CCPA data to server - missing IDFA");
            localStorage.setBoolean("failedServerDataCcpa", true);
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ccpaDataObj = new JSONObject();
                    HttpConnector httpConnector = httpConnectorFactory.createHttpConnector();
                    // userId is left out of the payload when no TTID exists yet.
                    if (ttidProvider.getTTID() != null) {
                        ccpaDataObj.put("userId", ttidProvider.getTTID());
                    }
                    ccpaDataObj.put("ttClientId", TTPUtils.getTTClientId(localStorage));
                    ccpaDataObj.put("idfa", advertisingId);
                    ccpaDataObj.put("bundleId", appInfo.getAppId());
                    ccpaDataObj.put("store", store);
                    // The mode comes from memory when known, otherwise from the values cached in
                    // local storage.
                    if (consentStore.consentType != ConsentType.UNKNOWN) {
                        ccpaDataObj.put("mode", consentStore.consentType.toString());

                    } else {
                        // no consent in memory yet: fall back to the locally cached mode and jurisdiction
                        JurisdictionType jurisdictionType = JurisdictionType.GDPR;
                        // This repeats the NE-to-NONE rule of ConsentState.setConsent, but it only
                        // updates breadcrumbs and the payload; the store's consentType and
                        // jurisdiction stay as they are.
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
                        ccpaDataObj.put("mode", consentType.toString());
                    }
                    // This blocking post runs on the worker thread, never on the caller's.
                    Pair<Integer, String> response = httpConnector.postData(baseUrl + "/privacy/rest/ccpa/user/set", ccpaDataObj.toString(), 4000, true);
                    // A null response or any status other than 200, including other 2xx codes,
                    // counts as a failure and is retried next session.
                    if (response != null && response.first == HttpURLConnection.HTTP_OK) {
                        Log.d("TTPConsent", "SetConsent was sent to server successfully");
                        Log.d("TTPConsent", "SetConsent params: " + ccpaDataObj.toString());
                        localStorage.setBoolean("failedServerDataCcpa", false);
                    } else {
                        Log.d("TTPConsent", "Failed sending log to the server. Retrying in the next session");
                        localStorage.setBoolean("failedServerDataCcpa", true);
                    }
                    // This is set after both success and failure, before manageConsent runs.
                    serverSynced = true;
                    ((ConsentManagerImpl) config).manageConsent();
                } catch (JSONException e) {
                    Log.e("TTPConsent", "json exception while parsing server response - " + e.getMessage());
                }
            }
        };
        // Each call starts its own thread, so two calls close together post twice.
        new Thread(task).start();
    }

    @Override
    public void onConsentChanged(int reason) {
        // Changes under any other jurisdiction leave gad_rdp untouched.
        if (consentStore.jurisdiction != JurisdictionType.CCPA) {
            return;
        }
        boolean newValue;

        // Reason 4 always clears the restriction; otherwise NPA or UA set it. Example: NPA with
        // reason 1 stores gad_rdp 1, and NPA with reason 4 stores 0.
        if (reason != 4) {
            ConsentType consentType = consentStore.consentType;
            newValue = consentType == ConsentType.NPA || consentType == ConsentType.UA;
        } else {
            newValue = false;
        }

        // "gad_rdp" is 1 when data processing for ads must be restricted
        Log.d("TTPConsent", "onConsentStateChanged : setConsentAdMobCCPA gotConsent " + (!newValue?"YES":"NO"));
        localStorage.setInt("gad_rdp",newValue?1:0);
    }

    public void registerFormActions(TTPFormWebView formWebView) {
        // The form's setDoNotSell action is routed to setCcpaFormAction with the action's JSON.
        formWebView.mapAction("setDoNotSell", this::setCcpaFormAction);
    }

    public void setCcpaFormAction(JSONObject obj) {
        Log.d("TTPConsent", "mSetCcpaFormAction: " + obj);
        String consentTypeParam = obj.optString("consentType", "");
        // A missing or empty consentType is ignored without a log entry.
        if (consentTypeParam.isEmpty()) {
            return;
        }
        ConsentType consentType = ConsentType.fromString(consentTypeParam);
        // Unrecognised strings map to UNKNOWN and are dropped.
        if (consentType != ConsentType.UNKNOWN) {
            consentStore.setUserExplicitConsent(consentType);
        }
    }
}
