/*
 * Runs the plugin's privacy-consent flow and hands out the server-issued user id (TTID). init
 * wires the services, the UMP and in-house form providers, the GDPR and CCPA senders and a shared
 * web-view form, then calls manageConsent. manageConsent waits until the audience mode is known
 * and the advertising id has arrived, and resends any postponed CCPA, GDPR or forget data first.
 * Otherwise it runs manageConsentOperation once on a new thread: that posts to the remote-config
 * endpoint, maps the answer onto consentMode and cachedConsentState, falls back to stored consent
 * on failure, and picks which form to show. Changes to cachedConsentState come back through
 * onConsentChanged, which forwards them to the server, listeners, Unity and the startup
 * prerequisite.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.TTPStartup;
import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentProviderType;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;
import com.caltavia.ttplugins.privacysettings.providers.PrivacyFormProvider;
import com.caltavia.ttplugins.privacysettings.providers.UmpConsentProvider;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;
import com.google.android.ump.ConsentInformation;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsentManagerImpl
        extends AppLifeCycleOptionalListener
        implements TTIDProvider, CachedConsentState.ConsentChangeListener, ConsentFormBase.ConsentFormTag
{
    /**
     * Guarded by synchronizing on the set itself. Each listener gets onReceivedTTID on
     * registration when an id exists, and again after every server answer.
     */
    public final HashSet<TTIDProvider.Listener> ttidListeners = new HashSet<>();
    /**
     * Guarded by synchronizing on the set itself. onConsentChanged notifies every listener here
     * once consent is known.
     */
    public final HashSet<PrivacySettings.Listener> privacyListeners = new HashSet<>();
    public ArrayList<PrivacySettings.ConsentFormListener> consentFormListeners;
    /**
     * Set by onConsentChanged once consent is known. addPrivacyListener reads it so that a
     * listener registered later still gets one onConsentUpdate.
     */
    public boolean consentUpdated = false;
    public CachedConsentState cachedConsentState;
    public PrivacySettingsConsentForm consentFormHolder;
    public PrivacySettingsDelegate unityDelegate;
    public PopupNotifier popupNotifier;
    public PrivacyFormProvider ttpConsentProvider;
    public UmpConsentProvider umpConsentProvider;
    /**
     * Set from umpConsentProvider.dismissed after a server answer has been handled.
     * isConsentFormRequired switches on it.
     */
    public ConsentProviderType consentProviderType = ConsentProviderType.TTP;
    /**
     * Set when manageConsentOperation finds the UMP provider not yet done.
     * manageConsentUMPPostProcess clears it and reruns manageConsent.
     */
    public boolean callManageConsentAfterUmpReady;
    public TTPAppInfo appInfo;
    // true while the server answer is pending or failed; reported as "failedToConnect"
    public boolean serverResponseFailed;
    public TTPLocalStorage localStorage;
    public String store;
    public String privacySettingsUrl;
    public Analytics analytics;
    public AudienceInfo audienceInfo;
    public ConsentManager consentSender;
    public String userId;
    public String serverDomain;
    /**
     * Holds the consent and jurisdiction derived from the latest server answer. onConsentChanged
     * compares it with cachedConsentState to decide whether a change must be sent to the server.
     */
    public ConsentState consentMode;
    public CcpaConsentManager ccpaSender;
    public TTPHttpConnectorFactory httpConnectorFactory;
    public ExecutorService executor;
    /**
     * Chooses between consent form type 3 and 2 in manageConsentOperation. init sets it false.
     */
    public boolean noPurchase;
    /**
     * One-shot guard for manageConsent. It stays true until the operation thread starts, and is
     * set back to true when UMP was not ready so that a later call can run again.
     * fetchUserIdFromServer refuses to run while it is true.
     */
    public boolean manageConsentNotCalled;
    /**
     * Created on each onResume and cancelled on onStop, so at most one UserIdPollTask is scheduled
     * at a time.
     */
    public Timer timer;
    public int timerTicks;
    /**
     * Makes fetchAdvertisingId run only on the first onResume.
     */
    public boolean adInfoRequested;
    public boolean adInfoReceived;
    /**
     * Caches the remote-config response. manageConsentOperation posts only while this is null, so
     * a rerun after UMP becomes ready reuses the first answer instead of asking again.
     */
    public Pair<Integer, String> serverResponsePair;
    public TTPStartup startup;
    public TTPStartup.Prerequisite prerequisite;
    /**
     * Becomes true once OnConsentProcessDone has been sent to Unity. After that, onConsentChanged
     * skips the startup and Unity completion steps.
     */
    public boolean consentProcessDone;
    public String adId;
    public boolean limitAdTracking;
    /**
     * Read by onResume: on later resumes, the user id is requested from the server only while this
     * is true.
     */
    public boolean connected;

    public ConsentManagerImpl(
            TTPServiceManager.ServiceMap serviceMap,
            AudienceInfo audienceInfo,
            JSONObject privacySettingsConfig,
            JSONObject globalConfig,
            PrivacySettingsDelegate unityCommunicator)
    {
        // All setup happens in init. Any exception it throws leaves the constructor and the object
        // unusable.
        this.init(serviceMap, audienceInfo, privacySettingsConfig, globalConfig, unityCommunicator);
    }

    /**
     * Restarts the user-id poll timer on every resume. On the first resume it fetches the
     * advertising id, whose arrival drives manageConsent.
     */
    @Override
    public final void onResume(TTPSessionMgr.SessionState sessionState)
    {
        Log.d("TTPConsent", "onResume:: connected - " + this.connected);

        Log.d("TTPConsent", "createGetUserIDTimer::");
        Log.d("TTPConsent", "stopGetUserIDTimer::");
        // The old timer is cancelled and a new one is created, because a cancelled java.util.Timer
        // cannot schedule more tasks.
        this.timerTicks = 0;
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
        this.timer = new Timer();
        // The first run comes 30 seconds after resume, then one every 30 seconds until onStop.
        this.timer.schedule(new UserIdPollTask(this), 30000L, 30000L);

        // Later resumes skip the ad-id fetch. They ask for the user id only when connected, and
        // fetchUserIdFromServer itself returns early if an id is already held.
        if (!this.adInfoRequested)
        {
            this.adInfoRequested = true;
            this.fetchAdvertisingId();
        }
        else if (this.connected)
        {
            this.requestUserIdFromServer();
        }
    }

    /**
     * Stops polling. If no user id has been obtained yet, it hands the same request to WorkManager
     * so it can complete while the app is in the background.
     */
    @Override
    public final void onStop()
    {
        Log.d("TTPConsent", "onStop:: ");

        Log.d("TTPConsent", "stopGetUserIDTimer::");
        this.timerTicks = 0;
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }

        if (this.isUserIdEmpty())
        {
            // The job uses java.time.Duration, which is available only from API 26, so older
            // devices schedule nothing here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

                // If the parameters cannot be built, the worker still gets enqueued, with an empty
                // JSON string.
                String jsonStr = "";
                try
                {
                    jsonStr = this.createRequestParams().toString();
                }
                catch (JSONException e)
                {
                    Log.e("TTPConsent", "failed createRequestParametersJson-" + e.getMessage());
                }

                // Uses the same endpoint path and 4000 ms timeout as the foreground requests in
                // fetchUserIdFromServer and manageConsentOperation.
                Data parameters = new Data.Builder()
                    .putString("jsonParamsKey", jsonStr)
                    .putString(
                        "urlParamsKey",
                        this.serverDomain
                                + "/privacy/remote-config/v1/"
                                + this.store
                                + "/"
                                + this.appInfo.getAppId())
                    .putInt("timeoutParamsKey", 4000)
                    .build();

                // Runs only with a connected network. Retries wait linearly, with a 20-second
                // base.
                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(TTPUserIdWorker.class)
                    .setInputData(parameters)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, Duration.ofSeconds(20))
                    .build();

                // Because of the unique name with APPEND, each stop adds a request behind any
                // pending one of the same name rather than replacing it.
                WorkManager.getInstance(this.appInfo.getActivity())
                    .enqueueUniqueWork("TTPUserIdWorker", ExistingWorkPolicy.APPEND, work);

                Log.d("TTPConsent", "onStop:: user id is empty, bckg work request was scheduled");
            }
        }
    }

    /**
     * Adds the listener under the set's lock, then calls it outside the lock with the current id,
     * but only if one is already known. Otherwise the listener waits for a server answer.
     */
    @Override
    public final void registerToTTID(TTIDProvider.Listener listener)
    {
        synchronized (this.ttidListeners)
        {
            this.ttidListeners.add(listener);
        }
        if (!this.isUserIdEmpty())
        {
            listener.onReceivedTTID(this.userId);
        }
    }

    @Override
    public final String getTTID()
    {
        return this.userId;
    }

    /**
     * Called by cachedConsentState for every change, with a change type. It reports the new
     * consent to the server, analytics, privacy listeners and Unity, and on the first known
     * consent it completes startup.
     */
    @Override
    public final void onConsentChanged(int type)
    {
        Log.d("TTPConsent", "onConsentStateChanged:: ");
        // A send happens only when the cached consent differs from the server-derived consentMode.
        // Example: the server answered GDPR/UNKNOWN and the user then picks PA; the cache now
        // holds GDPR/PA, so setConsent is logged and the GDPR consent is sent. Change type 4 never
        // sends.
        boolean shouldSendConsentToServer = this.cachedConsentState.consentType != this.consentMode.consentType
                || this.cachedConsentState.jurisdiction != this.consentMode.jurisdiction;
        if (shouldSendConsentToServer && type != 4)
        {
            try
            {
                JSONObject customParameters = new JSONObject();
                customParameters.put("consentmode", this.cachedConsentState.consentType.toString());
                customParameters.put("jurisdiction", this.cachedConsentState.jurisdiction.toString());
                if (this.analytics != null)
                {
                    this.analytics.logEvent(1L, "setConsent", customParameters, false, true);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Only CCPA and GDPR jurisdictions send anything. For any other jurisdiction, only the
            // analytics event is logged.
            if (this.cachedConsentState.jurisdiction == JurisdictionType.CCPA)
            {
                this.ccpaSender.sendCcpaDataToServer();
            }
            else if (this.cachedConsentState.jurisdiction == JurisdictionType.GDPR)
            {
                this.consentSender.sendConsentToServer();
            }
        }

        // While consent is still unknown (see isConsentUnknown), nobody is notified and the
        // startup prerequisite stays open.
        if (!this.isConsentUnknown())
        {
            synchronized (this.privacyListeners)
            {
                for (PrivacySettings.Listener listener : this.privacyListeners)
                {
                    listener.onConsentUpdate();
                }
            }

            this.consentUpdated = true;

            PrivacySettingsDelegate unityDelegate = this.unityDelegate;
            if (unityDelegate != null)
            {
                Log.d("TTPUnityPrivacySettingsDelegate", "onConsentUpdate:");
                unityDelegate.messenger.unitySendMessage("OnConsentUpdate", "");
            }

            // First known consent: releases the startup prerequisite if startup is still waiting.
            // consentProcessDone is set only when a Unity delegate exists, so without one this
            // block runs again on each change.
            if (!this.consentProcessDone)
            {
                if (!this.startup.isReady())
                {
                    this.prerequisite.prerequisiteFulfilled();
                }

                if (!this.consentProcessDone && this.unityDelegate != null)
                {
                    Log.v("TTPConsent", "TTPConsentManagerImpl::consent process done with consent: "
                            + this.cachedConsentState.consentType.toString()
                            + " jurisdiction:" + this.cachedConsentState.jurisdiction.toString());
                    this.unityDelegate.messenger.unitySendMessage("OnConsentProcessDone", "");
                    this.consentProcessDone = true;
                }
            }
        }

        // Runs for every change, whether or not consent is known, so the crash keys always reflect
        // the latest state.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_NEEDED, this.isConsentUnknown());
        TTPBreadCrumbs.writeBreadCrumb("consentFinished");
    }

    /**
     * Order matters here. cachedConsentState and the providers must exist before manageConsent
     * runs, and the senders must exist before the first real consent operation needs them.
     */
    public final void init(
            TTPServiceManager.ServiceMap serviceMap,
            AudienceInfo audienceInfo,
            JSONObject privacySettingsConfig,
            JSONObject globalConfig,
            PrivacySettingsDelegate unityCommunicator)
    {
        this.appInfo = serviceMap.getService(TTPAppInfo.class);
        this.popupNotifier = serviceMap.getService(PopupNotifier.class);
        this.startup = serviceMap.getService(TTPStartup.class);
        this.analytics = serviceMap.getService(Analytics.class);
        this.localStorage = serviceMap.getService(TTPLocalStorage.class);
        this.httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);

        // Resets the one-shot flags so that manageConsent and the startup completion can run once
        // for this instance.
        this.consentProcessDone = false;
        this.adInfoRequested = false;
        this.manageConsentNotCalled = true;
        this.audienceInfo = audienceInfo;
        this.consentFormListeners = new ArrayList<>();
        // Registering this object lets every change of the cached state come back through
        // onConsentChanged.
        this.cachedConsentState = new CachedConsentState(this.localStorage, audienceInfo);
        this.cachedConsentState.listeners.add(this);
        this.consentMode = new ConsentState();
        this.unityDelegate = unityCommunicator;
        this.noPurchase = false;

        // A single thread means user-id requests from requestUserIdFromServer run one after
        // another, never in parallel.
        this.executor = Executors.newSingleThreadExecutor();
        // A user id stored by an earlier run is reused. The value may be null when none was ever
        // stored.
        this.userId = this.localStorage.getString("userId");
        Log.d("TTPConsent", "userId=" + this.userId);

        this.serverDomain = privacySettingsConfig.optString("serverDomain", "privacy-config.example");
        Log.d("TTPConsent", "serverDomain=" + this.serverDomain);

        this.store = globalConfig.optString("store", "google");

        // Handed on only once the configuration was read: without a "privacySettings" section the
        // constructor throws above and the module is skipped with nothing left registered.
        if (this.analytics != null)
        {
            this.analytics.setTTIDProvider(this);
        }

        TTPAppLifeCycleMgr lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        lifeCycleMgr.register(this);

        // Startup stays not ready until this prerequisite is fulfilled, either in onConsentChanged
        // or, when no form is needed, at the end of manageConsentOperation.
        this.prerequisite = this.startup.createStartupPrerequisite();

        TTPConfiguration ttpConfiguration = serviceMap.getService(TTPConfiguration.class);
        ttpConfiguration.getConfiguration("additionalConfig");

        // The UMP provider calls manageConsentUMPPostProcess when it becomes ready. This is how a
        // run deferred by manageConsentOperation is restarted.
        this.umpConsentProvider = new UmpConsentProvider(this.appInfo, this.cachedConsentState, this.store, this::manageConsentUMPPostProcess);

        // When the configuration has no "useTTPGDPRPopups" key, the in-house GDPR popups are
        // enabled.
        boolean useTTPGDPRPopups = privacySettingsConfig.optBoolean("useTTPGDPRPopups", true);
        this.ttpConsentProvider = new PrivacyFormProvider(this.appInfo, this.cachedConsentState, this.store, useTTPGDPRPopups);

        this.umpConsentProvider.analytics = this.analytics;
        this.umpConsentProvider.audienceInfo = audienceInfo;
        this.umpConsentProvider.popupNotifier = this.popupNotifier;

        this.ttpConsentProvider.analytics = this.analytics;
        this.ttpConsentProvider.audienceInfo = audienceInfo;
        this.ttpConsentProvider.popupNotifier = this.popupNotifier;
        // the back button closes an open privacy settings form
        lifeCycleMgr.register(this.umpConsentProvider);
        lifeCycleMgr.register(this.ttpConsentProvider);

        // adInfoReceived is still false here, so this call only lets the UMP provider start and
        // then returns before it touches the senders created below.
        this.manageConsent();

        // Setting the age can change the audience mode away from MIXED_UNKNOWN, so manageConsent
        // is retried then.
        TTPIageSetListener ageSetListener = this::manageConsent;
        this.audienceInfo.listeners.add(ageSetListener);

        TTPFormWebView consentFormWebView = new TTPFormWebView(this.store);
        // Actions sent by the web-view form reach handlePopupAction. The senders below add their
        // own form actions to the same web view.
        consentFormWebView.setDelegate(this::handlePopupAction);

        // If the configuration has no version, "NA" is used. handleServerResponse later overwrites
        // the remote form's URL and version.
        String consentFormVersion = privacySettingsConfig.optString("consentFormVersion", "NA");
        this.consentFormHolder = new PrivacySettingsConsentForm(
                this.appInfo,
                consentFormVersion,
                consentFormWebView,
                this.analytics);

        // The GDPR sender receives this object twice, once in each of two parameter roles, plus
        // the shared cached state and form holder.
        this.consentSender = new ConsentManager(
                serviceMap,
                this,
                this.store,
                this.serverDomain,
                this.cachedConsentState,
                this,
                this.consentFormHolder);

        this.ccpaSender = new CcpaConsentManager(
                serviceMap,
                this,
                this.store,
                this.serverDomain,
                this.cachedConsentState,
                this);

        // Both senders register their actions on the one web view shared with the consent form.
        this.consentSender.registerFormActions(consentFormWebView);
        this.ccpaSender.registerFormActions(consentFormWebView);

        this.umpConsentProvider.consentSender = this.consentSender;
        this.umpConsentProvider.ccpaSender = this.ccpaSender;

        this.ttpConsentProvider.consentSender = this.consentSender;
        this.ttpConsentProvider.ccpaSender = this.ccpaSender;

        // Receives connectivity-change broadcasts for the activity for as long as the receiver
        // stays registered.
        ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);
        this.appInfo.getActivity().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        TTPBreadCrumbs.writeBreadCrumb("consentBegin");
    }

    /**
     * A listener registered after consent is already known gets onConsentUpdate at once, on a new
     * thread, so the caller is not blocked.
     */
    public final void addPrivacyListener(PrivacySettings.Listener listener)
    {
        synchronized (this.privacyListeners)
        {
            this.privacyListeners.add(listener);
        }

        if (this.consentUpdated)
        {
            new Thread(listener::onConsentUpdate).start();
        }
    }

    /**
     * Resumes paused popups whenever the form reports an action. If the web view failed to show,
     * NPA is stored while the current jurisdiction is kept.
     */
    public final void handlePopupAction(JSONObject data)
    {
        if (this.popupNotifier != null)
        {
            this.popupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, "b");
        }

        try
        {
            if (data.has("type") && data.getString("type").equals("showWebViewFailed"))
            {
                this.cachedConsentState.setConsentWithJurisdiction(ConsentType.NPA, this.cachedConsentState.jurisdiction);
            }
        }
        catch (JSONException e)
        {
            Log.e("TTPConsent", "failed to parse action: " + data.toString() + " - " + e.getMessage());
        }
    }

    /**
     * For UMP, this returns true when the provider has personal-data consent or, failing that,
     * when its status is NOT_REQUIRED. For the TTP type, or any other type, it always returns
     * true.
     */
    public final boolean isConsentFormRequired()
    {
        // TTP until manageConsentOperation has handled a server answer and chosen a provider type.
        Objects.requireNonNull(this.consentProviderType);
        switch (this.consentProviderType)
        {
            case UMP:
                boolean result = this.umpConsentProvider.hasPersonalDataConsent();
                if (!result)
                {
                    if (this.umpConsentProvider.consentInfo != null)
                    {
                        result = this.umpConsentProvider.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED;
                    }
                }
                return result;
            default:
                return true;
        }
    }

    /**
     * Builds the body shared by the foreground requests and the background worker.
     */
    public final JSONObject createRequestParams() throws JSONException
    {
        JSONObject params = new JSONObject();
        // The userId key is left out when there is no id, but an empty string is sent as it is.
        if (this.userId != null)
        {
            params.put("userId", this.userId);
        }

        String targetAdId = this.adId;
        // The advertising id is replaced by "anonymous" when it has not arrived or
        // limit-ad-tracking is on.
        if (targetAdId == null || this.limitAdTracking)
        {
            targetAdId = "anonymous";
        }
        params.put("idfa", targetAdId);
        params.put("ttClientId", TTPUtils.getTTClientId(this.localStorage));
        int cachedAge = this.audienceInfo.age;
        // An unset age (-1 or below) is sent as "0". An age of 12 is sent as "12".
        params.put("age", cachedAge > -1 ? Integer.toString(cachedAge) : "0");
        params.put("audienceMode", this.audienceInfo.audienceMode);
        params.put("ttpVersion", TTPServiceManager.getTTPVersion());

        return params;
    }

    /**
     * Accepts only a 200 answer with a body. A non-empty "userId" replaces the current id, is
     * stored and is sent to every TTID listener. An empty value keeps the old id and notifies no
     * one. A malformed body throws JSONException to the caller.
     */
    public final void processUserIdResponse(Pair<Integer, String> responsePair) throws JSONException
    {
        Log.d("TTPConsent", "processAnswerFromServer::getUserIdFromServer:responsePair=" + responsePair);
        if (responsePair != null && responsePair.first == HttpURLConnection.HTTP_OK && responsePair.second != null)
        {
            JSONObject response = new JSONObject(responsePair.second);
            String newUserId = response.optString("userId");
            Log.d("TTPConsent", "processAnswerFromServer::getUserIdFromServer:serverUserId=" + newUserId);
            if (!newUserId.isEmpty())
            {
                this.userId = newUserId;
                this.localStorage.setString("userId", this.userId);
                synchronized (this.ttidListeners)
                {
                    for (TTIDProvider.Listener listener : this.ttidListeners)
                    {
                        listener.onReceivedTTID(this.userId);
                    }
                }
            }
        }
        else
        {
            Log.d("TTPConsent", "processAnswerFromServer::getUserIdFromServer:failed request");
        }
    }

    /**
     * Parses the remote-config answer into the form URLs, the user id and consentMode, decides
     * which provider's form is needed, and copies a known result into the cached state. Listeners
     * get the current id even when the request failed. It returns the parsed JSON, or null on
     * failure.
     */
    public final JSONObject handleServerResponse(Pair<Integer, String> responsePair) throws JSONException
    {
        Log.d("TTPConsent", "handleServerResponse: " + responsePair);

        JSONObject serverResponse = null;
        if (responsePair != null && responsePair.first == HttpURLConnection.HTTP_OK && responsePair.second != null)
        {
            serverResponse = new JSONObject(responsePair.second);
            this.serverResponseFailed = false;

            // Missing keys give null values, so the remote form's URL and version are cleared
            // instead of keeping stale ones.
            this.privacySettingsUrl = serverResponse.optString("privacySettingsURL", null);
            String consentFormUrl = serverResponse.optString("consentFormURL", null);
            String consentFormVersion = serverResponse.optString("consentFormVersion", null);
            this.consentFormHolder.remoteForm.setUrl(consentFormUrl);
            this.consentFormHolder.remoteForm.version = consentFormVersion;

            String userId = serverResponse.optString("userId");
            if (!userId.isEmpty())
            {
                this.userId = userId;
            }
            // The id is stored even when the answer did not contain one. The value saved is then
            // the current id, which may be null.
            this.localStorage.setString("userId", this.userId);

            // Missing "jurisdiction" and "overrideConsentMode" keys are passed to fromString as
            // empty strings.
            JurisdictionType userJurisdiction = JurisdictionType.fromString(serverResponse.optString("jurisdiction", ""));
            ConsentType consentToApply = ConsentType.fromString(serverResponse.optString("overrideConsentMode", ""));

            // the UMP provider decides from its consent status whether its own form is needed
            UmpConsentProvider umpProvider = this.umpConsentProvider;
            umpProvider.formRequired = false;
            // UMP's own status decides only for GDPR with an override other than NE. Every other
            // combination takes the server override as it is.
            if (userJurisdiction == JurisdictionType.GDPR && consentToApply != ConsentType.NE)
            {
                ConsentInformation consentInfo = umpProvider.consentInfo;
                if (consentInfo != null)
                {
                    int consentStatus = consentInfo.getConsentStatus();
                    // UNKNOWN needs the UMP form but does not mark UMP as dismissed. This means
                    // the override applied below can still replace the UNKNOWN set here.
                    if (consentStatus == ConsentInformation.ConsentStatus.UNKNOWN)
                    {
                        umpProvider.formRequired = true;
                        this.consentMode.setConsentWithJurisdiction(ConsentType.UNKNOWN, userJurisdiction);
                    }
                    else if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED)
                    {
                        this.consentMode.setConsentWithJurisdiction(ConsentType.NE, userJurisdiction);
                    }
                    else if (consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
                    {
                        umpProvider.formRequired = true;
                        // dismissed hands the decision to UMP. The block below then skips the
                        // server override, and manageConsentOperation selects the UMP provider
                        // type.
                        umpProvider.dismissed = true;
                        this.consentMode.setConsentWithJurisdiction(ConsentType.UNKNOWN, userJurisdiction);
                    }
                    else if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED)
                    {
                        // Consent already obtained: the UMP form is shown again only when the
                        // server override is UNKNOWN. The stored TCF flag is then mapped to a
                        // consent.
                        umpProvider.formRequired = consentToApply == ConsentType.UNKNOWN;
                        umpProvider.dismissed = true;
                        ConsentType umpConsent = ConsentType.UNKNOWN;
                        int consentResult = umpProvider.readTcfConsentFlag();
                        if (consentResult == UmpConsentProvider.UMP_CM_PA)
                        {
                            umpConsent = ConsentType.PA;
                        }
                        else if (consentResult == UmpConsentProvider.UMP_CM_USER_DID_NOT_SELECT)
                        {
                            // If the user made no selection, the result becomes UA when the user
                            // is under age, and stays UNKNOWN otherwise.
                            if (umpProvider.audienceInfo.isUnderAge())
                            {
                                umpConsent = ConsentType.UA;
                            }
                        }
                        else
                        {
                            umpConsent = ConsentType.NPA;
                        }
                        this.consentMode.setConsentWithJurisdiction(umpConsent, userJurisdiction);
                    }
                }
                else
                {
                    // Without UMP consent information, GDPR users get NPA.
                    this.consentMode.setConsentWithJurisdiction(ConsentType.NPA, userJurisdiction);
                }
            }
            else
            {
                this.consentMode.setConsentWithJurisdiction(consentToApply, userJurisdiction);
            }

            // dismissed is never cleared in this method. If UMP has not taken over, the server
            // override replaces what was set above, and the in-house form is shown only for GDPR
            // with an UNKNOWN override.
            if (!this.umpConsentProvider.dismissed)
            {
                this.ttpConsentProvider.consentShown = consentToApply == ConsentType.UNKNOWN
                        && userJurisdiction == JurisdictionType.GDPR;
                this.consentMode.setConsentWithJurisdiction(consentToApply, userJurisdiction);
            }

            // An UNKNOWN result, such as OBTAINED with no stored TCF choice for a user who is not
            // under age, is never copied into the cached state.
            if (this.consentMode.consentType != ConsentType.UNKNOWN)
            {
                this.cachedConsentState.setConsentWithJurisdiction(
                        this.consentMode.consentType,
                        this.consentMode.jurisdiction);
            }
        }
        else
        {
            Log.e("TTPConsent", "handleServerFailure: manageConsent Failed to get server response - using locally stored mode - "
                    + this.cachedConsentState.consentType.toString());
        }

        // Runs on both success and failure, so every TTID listener hears about each attempt,
        // possibly with a null or unchanged id.
        synchronized (this.ttidListeners)
        {
            for (TTIDProvider.Listener listener : this.ttidListeners)
            {
                listener.onReceivedTTID(this.userId);
            }
        }

        return serverResponse;
    }

    /**
     * Runs when the UMP provider reports readiness. It reruns manageConsent only if
     * manageConsentOperation asked for it, and clears the flag first so the rerun happens once.
     */
    private void manageConsentUMPPostProcess()
    {
        Log.d("TTPConsent", "manageConsentUMPPostProcess:mCallManageConsentAfterConsentUMPReady=" + this.callManageConsentAfterUmpReady);
        if (this.callManageConsentAfterUmpReady)
        {
            this.callManageConsentAfterUmpReady = false;
            this.manageConsent();
        }
    }

    /**
     * The id can arrive through the callback or be returned at once. Either way the fields are
     * filled and manageConsent is called; its one-shot guard stops a second operation from
     * starting.
     */
    public final void fetchAdvertisingId()
    {
        TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(
                this.appInfo.getActivity(),
                info -> {
                    this.adInfoReceived = true;
                    this.adId = info.getId();
                    this.limitAdTracking = info.isLimitAdTrackingEnabled();
                    this.manageConsent();
                });

        if (adInfo != null)
        {
            this.adInfoReceived = true;
            this.adId = adInfo.getId();
            this.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            this.manageConsent();
        }
    }

    public final boolean isConsentUnknown()
    {
        // Consent is never reported unknown once the jurisdiction is NONE, or while
        // serverResponseFailed is set.
        return this.cachedConsentState.consentType == ConsentType.UNKNOWN
                && this.cachedConsentState.jurisdiction != JurisdictionType.NONE
                && !this.serverResponseFailed;
    }

    /**
     * Queued on the single-thread executor so the blocking HTTP call stays off the caller's
     * thread.
     */
    public final void requestUserIdFromServer()
    {
        Log.d("TTPConsent", "getUserIdFromServer::");
        this.executor.submit(this::fetchUserIdFromServer);
    }

    /**
     * Requests an id only when none is held. It applies the same gates as manageConsent, but it
     * never resends postponed data; it simply returns. It also waits until manageConsent has
     * started, because the remote-config request itself returns the user id.
     */
    public final void fetchUserIdFromServer()
    {
        if (!this.isUserIdEmpty())
        {
            Log.d("TTPConsent", "getUserIdFromServer::userId is not empty");
            return;
        }

        if (this.audienceInfo.getAudienceMode() == AudienceMode.MIXED_UNKNOWN)
        {
            Log.v("TTPConsent", "manageConsent not calling consent since we are mixed mode and age was not set yet.");
            Log.d("TTPConsent", "getUserIdFromServer::can't request because of the consent conditions");
            return;
        }

        if (!this.adInfoReceived)
        {
            Log.v("TTPConsent", "manageConsent not calling consent we did not receive google ad info yet.");
            Log.d("TTPConsent", "getUserIdFromServer::can't request because of the consent conditions");
            return;
        }

        if (this.ccpaSender.localStorage.getBoolean("failedServerDataCcpa", false)
                && !this.ccpaSender.serverSynced)
        {
            Log.v("TTPConsent", "manageConsent delaying manage consent since need to send ccpa data to server first");
            Log.d("TTPConsent", "getUserIdFromServer::can't request because of delayed consent operations");
            return;
        }

        if (this.consentSender.localStorage.getBoolean("failedServerData", false)
                && !this.consentSender.consentSynced)
        {
            Log.v("TTPConsent", "manageConsent delaying manage consent since need to send consent data to server first");
            Log.d("TTPConsent", "getUserIdFromServer::can't request because of delayed consent operations");
            return;
        }

        if (this.consentSender.localStorage.getBoolean("failedServerForgetRequestSend", false)
                && !this.consentSender.forgetSynced)
        {
            Log.v("TTPConsent", "manageConsent delaying manage consent since need to send forget data to server first");
            Log.d("TTPConsent", "getUserIdFromServer::can't request because of delayed consent operations");
            return;
        }

        if (this.manageConsentNotCalled)
        {
            Log.v("TTPConsent", "getUserIdFromServer::can't request because of manageConsent not called yet");
            return;
        }

        try
        {
            Log.d("TTPConsent", "doConsentRequestToServer::");
            HttpConnector connector = this.httpConnectorFactory.createHttpConnector();
            JSONObject params = this.createRequestParams();
            // Blocking POST with a 4000 ms timeout, made on the executor thread.
            Pair<Integer, String> responsePair = connector.postData(
                    this.serverDomain + "/privacy/remote-config/v1/" + this.store + "/" + this.appInfo.getAppId(),
                    params.toString(),
                    4000,
                    true);

            this.processUserIdResponse(responsePair);
        }
        catch (JSONException e)
        {
            Log.e("TTPConsent", "getUserIdFromServer::json exception while parsing server response - " + e.getMessage());
        }
    }

    public final boolean isUserIdEmpty()
    {
        return this.userId == null || this.userId.isEmpty();
    }

    /**
     * Lets the UMP provider act on every call, then starts the single consent operation once all
     * gates pass. Pending CCPA data blocks everything and is resent. Pending GDPR consent or
     * forget data is resent instead of starting the operation; a later call retries.
     */
    public final void manageConsent()
    {
        this.umpConsentProvider.manageConsent();

        if (this.audienceInfo.getAudienceMode() == AudienceMode.MIXED_UNKNOWN)
        {
            Log.v("TTPConsent", "manageConsent not calling consent since we are mixed mode and age was not set yet.");
            return;
        }

        if (!this.adInfoReceived)
        {
            Log.v("TTPConsent", "manageConsent not calling consent we did not receive google ad info yet.");
            return;
        }

        // CCPA data is checked first, and a failed CCPA send returns before the GDPR checks run.
        if (this.ccpaSender.localStorage.getBoolean("failedServerDataCcpa", false)
                && !this.ccpaSender.serverSynced)
        {
            Log.v("TTPConsent", "manageConsent delaying manage consent since need to send ccpa data to server first");
            Log.d("TTPConsent", "sendPostponedDataToServer::");
            if (this.ccpaSender.localStorage.getBoolean("failedServerDataCcpa", false)
                    && !this.ccpaSender.serverSynced)
            {
                this.ccpaSender.sendCcpaDataToServer();
            }
            return;
        }

        if (this.consentSender.localStorage.getBoolean("failedServerData", false)
                && !this.consentSender.consentSynced)
        {
            Log.v("TTPConsent", "manageConsent delaying manage consent since need to send consent data to server first");
        }
        else if (this.consentSender.localStorage.getBoolean("failedServerForgetRequestSend", false)
                && !this.consentSender.forgetSynced)
        {
            Log.v("TTPConsent", "manageConsent delaying manage consent since need to send forget data to server first");
        }
        else
        {
            // Only the first call that passes the gates starts an operation.
            // manageConsentOperation resets the guard when UMP was not ready.
            if (!this.manageConsentNotCalled)
            {
                Log.v("TTPConsent", "manageConsent not calling because it was already called.");
                return;
            }

            Log.v("TTPConsent", "manageConsent called.");
            this.manageConsentNotCalled = false;
            // The operation performs blocking network I/O, so it runs on its own thread.
            new Thread(this::manageConsentOperation).start();
            return;
        }

        // resend the postponed consent and forget data first
        Log.d("TTPConsent", "sendPostponedDataToServer::");
        // Each pending item is checked separately, so consent data and a forget request may both
        // be resent in one call.
        if (this.consentSender.localStorage.getBoolean("failedServerData", false)
                && !this.consentSender.consentSynced)
        {
            Log.d("TTPConsent", "sendPostponedDataToServer::send consent data to server");
            this.consentSender.sendConsentToServer();
        }
        if (this.consentSender.localStorage.getBoolean("failedServerForgetRequestSend", false)
                && !this.consentSender.forgetSynced)
        {
            Log.v("TTPConsent", "sendPostponedDataToServer::send forget data to server");
            this.consentSender.sendForgetRequest(false);
        }
    }

    /**
     * Runs off the main thread. It fetches the remote config once, waits for UMP, applies the
     * answer or falls back to stored consent, logs displayConsentForm, and then shows the UMP form
     * or the in-house form, or reports that no form is needed.
     */
    public final void manageConsentOperation()
    {
        JSONObject response = null;
        Log.d("TTPConsent", "manageConsentOperation: ");

        try
        {
            // The first call posts and caches the answer. A rerun after UMP becomes ready reuses
            // it.
            if (this.serverResponsePair == null)
            {
                Log.d("TTPConsent", "doConsentRequestToServer::");
                HttpConnector httpConnector = this.httpConnectorFactory.createHttpConnector();
                JSONObject params = this.createRequestParams();
                this.serverResponsePair = httpConnector.postData(
                        this.serverDomain + "/privacy/remote-config/v1/" + this.store + "/" + this.appInfo.getAppId(),
                        params.toString(),
                        4000,
                        true);
            }

            // Deferred: the guard is reopened and the post-process flag is set, so UMP readiness
            // triggers one more manageConsent, which comes back here with the cached answer.
            if (!this.umpConsentProvider.consentDone)
            {
                this.callManageConsentAfterUmpReady = true;
                this.manageConsentNotCalled = true;
                return;
            }
            else
            {
                // Set before parsing. handleServerResponse clears it only for a 200 response with
                // a JSON body, so it stays true after a failed answer.
                this.serverResponseFailed = true;
                response = this.handleServerResponse(this.serverResponsePair);
                // isConsentFormRequired depends on this value, which is TTP until an answer is
                // handled.
                this.consentProviderType = this.umpConsentProvider.dismissed ? ConsentProviderType.UMP : ConsentProviderType.TTP;
            }
        }
        catch (JSONException e)
        {
            Log.e("TTPConsent", "json exception while parsing server response - " + e.getMessage());
            Log.e("TTPConsent", "handleServerFailure: manageConsent Failed to get server response - using locally stored mode - "
                    + this.cachedConsentState.consentType.toString());
        }

        // True only when handleServerResponse saw a 200 with a JSON body, because
        // serverResponseFailed is set just before parsing and cleared only on that path.
        boolean serverLoaded = !this.serverResponseFailed;
        Log.d("TTPCachedListenableConsentState", "serverLoadWasAttempted:: ");
        // Notifications from the cached state are enabled only after the first load attempt.
        this.cachedConsentState.notifyEnabled = true;
        // Fallback path: the server answer failed and nothing is known yet.
        if (!serverLoaded && this.cachedConsentState.consentType == ConsentType.UNKNOWN)
        {
            // fall back to the locally stored consent, else to a default one
            String localConsentMode = this.cachedConsentState.localStorage.getString("psdkLocalConsentMode");
            ConsentType cachedConsentType = ConsentType.fromString(localConsentMode);
            JurisdictionType cachedJurisdiction = JurisdictionType.fromString(
                    this.cachedConsentState.localStorage.getString("cachedJurisdiction"));
            // Change reason 2 is used when a local consent mode was stored, and 4 when none was.
            int changeReason = localConsentMode != null ? 2 : 4;
            // Stored consent is applied only when its stored jurisdiction matches the current one.
            // Otherwise it is ignored.
            if (cachedJurisdiction == this.cachedConsentState.jurisdiction)
            {
                this.cachedConsentState.setConsent(cachedConsentType, cachedJurisdiction, changeReason);
            }
            // If consent is still unknown, the default is UA for under-age users and NPA
            // otherwise, with change reason 4.
            if (this.cachedConsentState.consentType == ConsentType.UNKNOWN)
            {
                this.cachedConsentState.setConsent(
                        this.cachedConsentState.audienceState.isUnderAge() ? ConsentType.UA : ConsentType.NPA,
                        this.cachedConsentState.jurisdiction,
                        4);
            }
        }
        else
        {
            Log.d("TTPCachedListenableConsentState", "notifyConsentChanged:: ");
            // On the success path, listeners are told directly with type 3, but only when the
            // loaded consent is known.
            if (this.cachedConsentState.notifyEnabled && this.cachedConsentState.consentType != ConsentType.UNKNOWN)
            {
                for (CachedConsentState.ConsentChangeListener listener : this.cachedConsentState.listeners)
                {
                    listener.onConsentChanged(3);
                }
            }
        }

        // consent form type: 1 - NONE, 2 - ANY, 3 - NO_PURCHASE
        int consentFormType = 1;
        // A form is reported as needed only when isConsentUnknown holds, which already excludes
        // the case of a failed answer.
        if (this.isConsentUnknown())
        {
            consentFormType = this.noPurchase ? 3 : 2;
        }

        Log.d("TTPConsent", "sendRemoteConsentReadyEvent: consentFormType="
                + ConsentFormTypes.toName(consentFormType)
                + " response=" + response);

        try
        {
            JSONObject customParameters = new JSONObject();
            customParameters.put("consentFormType", ConsentFormTypes.toName(consentFormType));
            customParameters.put("localConsentMode", this.cachedConsentState.consentType.toString());
            customParameters.put("failedToConnect", this.serverResponseFailed);
            int cachedAge = this.audienceInfo.age;
            customParameters.put("age", cachedAge > -1 ? Integer.toString(cachedAge) : "0");
            customParameters.put("audienceMode", this.audienceInfo.audienceMode);
            customParameters.put("jurisdiction", this.cachedConsentState.jurisdiction.toString());

            // Copies only the four listed keys, and only those the answer actually contains.
            if (response != null)
            {
                String[] keys = { "overrideConsentMode", "consentFormVersion", "privacySettingsURL", "consentFormURL" };
                for (String key : keys)
                {
                    if (response.has(key))
                    {
                        customParameters.put(key, response.get(key));
                    }
                }
            }

            if (this.analytics != null)
            {
                this.analytics.logEvent(1L, "displayConsentForm", customParameters, false, true);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Consent form listeners are told only when some form type other than NONE was chosen.
        if (consentFormType != 1)
        {
            this.notifyConsentFormShown();
        }

        UmpConsentProvider umpProvider = this.umpConsentProvider;
        // The UMP form takes precedence over the in-house form when both flags are set.
        if (umpProvider.formRequired)
        {
            Log.d("ConsentProviderUMP", "showConsentForm:: ");
            if (umpProvider.consentForm != null)
            {
                umpProvider.showConsentForm();
            }
            else
            {
                Log.e("ConsentProviderUMP", "forwardToConsentFormIfNeeded::consent form UMP is null");
            }
        }
        else if (this.ttpConsentProvider.consentShown)
        {
            PrivacyFormProvider ttpProvider = this.ttpConsentProvider;
            // If the form actually starts, popups are paused (handlePopupAction resumes them) and
            // Unity is told type 1. If it does not start, nothing is reported.
            if (ttpProvider.showOnStart)
            {
                if (this.consentFormHolder.startForm(
                        TTPUtils.isNetworkAvailable(ttpProvider.appInfo.getActivity()),
                        ttpProvider.appInfo.getActivity(),
                        ttpProvider.analytics))
                {
                    if (ttpProvider.popupNotifier != null)
                    {
                        ttpProvider.popupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, "b");
                    }
                    if (this.unityDelegate != null)
                    {
                        this.unityDelegate.reportRemoteConsentMode(1);
                    }
                }
            }
            else if (this.unityDelegate != null)
            {
                // Without showOnStart, Unity gets the form type so it can show the form itself.
                this.unityDelegate.reportRemoteConsentMode(consentFormType);
            }
        }
        else if (this.unityDelegate != null)
        {
            this.unityDelegate.reportRemoteConsentMode(1);
        }

        // Startup is released here only when no form is needed. Otherwise it waits for the consent
        // change that a form produces in onConsentChanged.
        if (consentFormType == 1
                && !this.startup.isReady())
        {
            this.prerequisite.prerequisiteFulfilled();
        }
    }

    /**
     * Starts one thread per listener, so the listeners run concurrently and none blocks the
     * operation thread.
     */
    public final void notifyConsentFormShown()
    {
        for (PrivacySettings.ConsentFormListener listener : this.consentFormListeners)
        {
            new Thread(listener::onConsentFormWillBeShown).start();
        }
    }

}
