/*
 * Connects the plugin's services to the AppsFlyer SDK. It starts SDK tracking once privacy and age
 * state allow it, forwards in-app, revenue and purchase events, and turns the SDK's conversion
 * data into analytics events and a game attribution report. Events logged before tracking has
 * started wait in pendingEvents. A repeating 10-second task flushes them once tracking is on, and
 * on app stop (API 29+) they are packed into WorkManager jobs. Lifecycle callbacks set up in the
 * constructor drive the session id, the flush timer and the first startTracking call, while
 * consent and age listeners start or stop tracking later. The shared flag trackingStarted decides
 * whether logEvent sends to the SDK or queues.
 */
package com.caltavia.ttplugins.appsflyer;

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

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.caltavia.ttplugins.appsflyer.unity.TTPUnityAppsFlyerDelegate;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.TTPMMPType;
import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own SDK conversion listener (registered after a successful start) and its own
 * privacy listener (registered in the constructor when a dev key exists).
 */
public class TTPAppsFlyerImpl implements AppsFlyer, AppsFlyerConversionListener, TTPService, PrivacySettings.Listener {
    private final static String TAG = "TTPAppsFlyerImpl";
    /**
     * Gets a fresh UUID on every new session in onResume and is attached to the attribution
     * events; it stays null until the first resume.
     */
    public String sessionId;
    /**
     * Read from additionalConfig.sendAfAdView, defaulting to true; false turns reportAdView into a
     * no-op.
     */
    public final boolean sendAdViewEvents;
    /**
     * May be null at construction time; a setup listener fills it in later, and until then the
     * "sot" keyword is not set.
     */
    public TTPAdsManager adsManager;
    public final TTPAppInfo appInfo;
    public final TTPAttribution attribution;
    public final Analytics analytics;
    public final PrivacySettings privacySettings;
    public final TTPLocalStorage localStorage;
    /**
     * Set true by either start callback (success or error) and set false only by
     * stopTrackingIfNeeded; while false, logEvent queues instead of sending.
     */
    public boolean trackingStarted = false;
    /**
     * Written from the UI thread, the flush timer thread and SDK callbacks. Each add locks the
     * list itself, but iteration must hold synchronized(pendingEvents), as sendPendingEvents and
     * onStop do.
     */
    public final List<Pair<String, JSONObject>> pendingEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Replaced on every resume and shut down and nulled on stop, so at most one flush schedule
     * runs at a time.
     */
    public ScheduledExecutorService pendingEventsExecutor;
    /**
     * Empty when the appsFlyer configuration or its appsFlyerKey is missing; an empty key skips
     * SDK init and makes startTracking return at once.
     */
    public final String devKey;
    /**
     * Created only when a Unity messenger service exists; otherwise null is passed on to the
     * attribution report.
     */
    public TTPUnityAppsFlyerDelegate unityDelegate;
    public int retryCount;

    /**
     * Reads configuration and services, registers the lifecycle callbacks, then initialises the
     * SDK only when devKey is non-empty. The SDK is asked to wait for a customer user id before
     * init, and startTracking supplies that id before it calls start.
     */
    public TTPAppsFlyerImpl(TTPServiceManager.ServiceMap services, JSONObject conf) {
        Log.d(TAG, "AppsFlyer start.");
        JSONObject config = services.getService(TTPConfiguration.class).getConfiguration("appsFlyer");
        sendAdViewEvents = services.getService(TTPConfiguration.class).getConfiguration("additionalConfig").optBoolean("sendAfAdView", true);
        appInfo = services.getService(TTPAppInfo.class);
        attribution = services.getService(TTPAttribution.class);
        services.getService(TTPAppLifeCycleMgr.class).register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                // A new session gets a new id and, if the SDK has not started yet, another
                // startTracking attempt; a start refused earlier for privacy reasons is retried
                // here.
                if (TTPSessionMgr.isNewSession(state)) {
                    sessionId = UUID.randomUUID().toString();
                    if (!trackingStarted) {
                        startTracking("onResume");
                    }
                }
                // Covers a resume that is not a new session while no id has been set yet, so
                // sessionId is non-empty after any resume.
                if (sessionId == null || sessionId.isEmpty()) {
                    sessionId = UUID.randomUUID().toString();
                }
                // Restarts the flush schedule on every resume; the first flush runs 10 seconds
                // later.
                schedulePendingEventsTimer();
            }

            @Override
            public void onStop() {
                Log.d(TAG, "onStop::");
                // The timer is stopped first so that no flush runs while the queue is being moved
                // into workers.
                stopPendingEventsTimer();
                if (!pendingEvents.isEmpty()) {
                    // Only API 29 and above hand events to WorkManager; on older versions the
                    // queue simply stays in memory.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        List<OneTimeWorkRequest> workRequestList = new ArrayList<>();
                        List<String> events = new ArrayList<>();
                        // Holding the list's own lock blocks concurrent adds and flushes until the
                        // queue has been split into batches and trimmed.
                        synchronized (pendingEvents) {
                            Data data = null;
                            // events not handed to the worker stay in pendingEvents
                            List<Pair<String, JSONObject>> notHanded = new ArrayList<>();
                            for (Pair<String, JSONObject> p : pendingEvents) {
                                Log.d(TAG, "onStop:: add event " + p.first + " to worker");
                                // WorkManager Data has a fixed serialized size limit, and build()
                                // throws IllegalStateException when it is exceeded. A name or
                                // payload over 9000 bytes is kept in memory instead of being
                                // tried.
                                if (p.first.getBytes().length > 9000 || p.second.toString().getBytes().length > 9000) {
                                    Log.w(TAG, "onStop:: event " + p.first + " is too big, will not be saved in worker");
                                    notHanded.add(p);
                                    continue;
                                }
                                // events is a flat array of alternating name and JSON payload,
                                // e.g. [name1, json1, name2, json2], which the worker receives
                                // under "events".
                                events.add(p.first);
                                events.add(p.second.toString());

                                Data batchData = null;
                                // Tries to build the current batch with this event appended;
                                // success means the batch still fits in one Data object.
                                try {
                                    batchData = new Data.Builder()
                                            .putStringArray("events", events.toArray(new String[0]))
                                            .putString("appsFlyerKey", devKey)
                                            .build();
                                } catch (IllegalStateException ignore) {

                                }
                                // The fitting batch is only remembered here; nothing is enqueued
                                // until the batch overflows or the loop ends.
                                if (batchData != null) {
                                    data = batchData;
                                    continue;
                                }

                                // the batch no longer fits into one Data object, enqueue what was collected so far
                                if (data != null) {
                                    // data still holds the previous fitting batch without the
                                    // current event. Example: A and B fit, appending C fails, so a
                                    // request for [A, B] is enqueued and C starts a new batch.
                                    workRequestList.add(generateOneTimeWorkRequest(data));
                                }
                                events.clear();
                                events.add(p.first);
                                events.add(p.second.toString());
                                // the current event starts the next batch; one that cannot fit alone is dropped
                                try {
                                    data = new Data.Builder()
                                            .putStringArray("events", events.toArray(new String[0]))
                                            .putString("appsFlyerKey", devKey)
                                            .build();
                                } catch (IllegalStateException e) {
                                    Log.w(TAG, "onStop:: event " + p.first + " is too big, will not be saved in worker");
                                    notHanded.add(p);
                                    events.clear();
                                    data = null;
                                }
                            }
                            // The last, partly filled batch is enqueued after the loop.
                            if (data != null) {
                                workRequestList.add(generateOneTimeWorkRequest(data));
                            }
                            // Every event that went into a batch is removed; only oversized ones
                            // remain, to be sent by a later flush.
                            pendingEvents.retainAll(notHanded);
                        }
                        Log.d(TAG, "Will create workers, " + workRequestList.size() + " workers created");
                        // APPEND on the unique name chains these batches after any earlier ones
                        // instead of replacing them, so batches from successive stops run in
                        // order.
                        WorkManager.getInstance(appInfo.getActivity()).enqueueUniqueWork("TTPPendingEventsWorker", ExistingWorkPolicy.APPEND, workRequestList);
                        Log.d(TAG, "onStop:: enqueued worker");
                    }
                } else {
                    Log.d(TAG, "onStop:: pendingEvents is empty");
                }
            }
        });
        analytics = services.getService(Analytics.class);

        privacySettings = services.getService(PrivacySettings.class);

        localStorage = services.getService(TTPLocalStorage.class);

        adsManager = services.getService(TTPAdsManager.class);


        final TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            // Without a Unity messenger the delegate stays null, and attribution reports get a
            // null delegate.
            unityDelegate = new TTPUnityAppsFlyerDelegate(unityMessenger);
        }

        // If the ads manager is not registered yet, a setup listener assigns it once the service
        // manager finishes setup.
        if (adsManager == null) {
            TTPServiceManager serviceMgr = services.getService(TTPServiceManager.class);
            serviceMgr.addSetupListener(servicesMap -> adsManager = servicesMap.getService(TTPAdsManager.class));
        }

        devKey = config != null ? config.optString("appsFlyerKey", "") : "";

        // Must precede init and start so that the SDK holds its launch until setCustomerUserId is
        // called in startTracking.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);

        Log.d(TAG, "initAppsFlyerSDK");
        if (devKey.isEmpty()) {
            Log.d(TAG, "initAppsFlyerSDK: devKey is empty");
        } else {
            // Init passes no conversion listener; this object registers itself only after start
            // succeeds.
            AppsFlyerLib.getInstance().init(devKey, null, appInfo.getActivity());
            AppsFlyerLib.getInstance().setDebugLog(TTPUtils.isDebugMode());
            AppsFlyerLib.getInstance().enableTCFDataCollection(true);
            // The object itself handles consent changes via onConsentUpdate. In mixed-unknown
            // audience mode an extra age listener calls startTracking again, because startTracking
            // refuses to run while the age is unknown.
            if (privacySettings != null) {
                privacySettings.addListener(this);
                if (privacySettings.getAudienceMode() == AudienceMode.MIXED_UNKNOWN)
                    privacySettings.addListener((TTPIageSetListener) () -> startTracking("ageWasSetInMixedMode"));
            }
        }
    }

    /**
     * Builds one worker job for a batch; it runs only with a network connection, and failed runs
     * retry with linear backoff starting at 5 seconds (5, 10, 15 and so on).
     */
    private OneTimeWorkRequest generateOneTimeWorkRequest(Data data) {
        Log.d(TAG, "generateOneTimeWorkRequest:");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        return new OneTimeWorkRequest.Builder(TTPPendingEventsWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                // retry enqueue after 5 seconds
                .setBackoffCriteria(BackoffPolicy.LINEAR, Duration.ofSeconds(5))
                .build();
    }

    /**
     * Checks in order: a dev key exists, audience and consent are known, and the user has not
     * declined tracking after an earlier successful run. It then sets the children flag and the
     * customer user id, re-enables a stopped SDK and starts it. The caller string is only logged.
     */
    public final void startTracking(String caller) {
        Log.v(TAG, "startTracking:: caller = " + caller);
        if (devKey.isEmpty()) {
            Log.d(TAG, "startTracking: devKey is empty");
            return;
        }

        if (privacySettings != null) {
            if (privacySettings.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {
                Log.v(TAG, "startTracking:: age is mixed unknown. will not start tracking");
                return;
            } else if (privacySettings.getConsent() == ConsentType.UNKNOWN) {
                Log.v(TAG, "startTracking:: consent is unknown. will not start tracking");
                return;
            }
        }

        // A first-ever run is allowed to start even when the user can't be tracked. Example: first
        // launch with tracking declined: the flag is false, so start proceeds, onSuccess sets the
        // flag, and the later conversion callback's stopTrackingIfNeeded stops the SDK. On the
        // next launch the flag is true, so the method returns here.
        if (localStorage.getBoolean("AppsFlyerSuccessfulRun", false) && !canTrackUser()) {
            Log.d(TAG, "startTracking: NPA selected. Will not start tracking");
            return;
        }

        // Children and mixed-children audiences get san_gate=true as additional data; any other
        // audience gets an empty map, which clears a value set by an earlier call.
        if (isChildrenMode()) {
            Map<String, Object> additionalData = new HashMap<>();
            additionalData.put("san_gate", "true");
            AppsFlyerLib.getInstance().setAdditionalData(additionalData);
            Log.d(TAG, "TTPAppsFlyerImpl setting san_gate-true");
        } else {
            Map<String, Object> additionalData = new HashMap<>();
            AppsFlyerLib.getInstance().setAdditionalData(additionalData);
            Log.d(TAG, "TTPAppsFlyerImpl resetting san_gate");
        }

        // The plugin's client id becomes the SDK customer user id, releasing the wait requested in
        // the constructor.
        String ttClientId = TTPUtils.getTTClientId(localStorage);

        Log.d(TAG, "startTracking:: setting customerUserID to: " + ttClientId);
        AppsFlyerLib.getInstance().setCustomerUserId(ttClientId);
        // An SDK stopped by stopTrackingIfNeeded stays stopped until stop(false) re-enables it, so
        // start alone would not resume it.
        if (AppsFlyerLib.getInstance().isStopped()) {
            AppsFlyerLib.getInstance().stop(false, appInfo.getActivity());
        }

        AppsFlyerLib.getInstance().start(appInfo.getActivity(), devKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "startTracking::onSuccess");
                // The order matters: the flag must be true before sendPendingEvents, or the flush
                // would just return.
                trackingStarted = true;
                AppsFlyerLib.getInstance().registerConversionListener(appInfo.getActivity(), TTPAppsFlyerImpl.this);

                // Persisting this flag makes later runs honour a declined-tracking choice before
                // starting (see the check above).
                localStorage.setBoolean("AppsFlyerSuccessfulRun", true);
                sendPendingEvents();
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.d(TAG, "startTracking::onError:" + error);
                // The error path also sets the flag, so later events go to the SDK instead of the
                // queue, and onResume does not call start again. The queue is left for the timer's
                // next flush.
                trackingStarted = true;
            }
        });
    }

    /**
     * Stops only when tracking is running and the user can't be tracked. It is called after each
     * conversion callback and on consent changes, and it ends the first-run start allowed by
     * startTracking.
     */
    public final void stopTrackingIfNeeded() {
        Log.d(TAG, "checkAndStopTrackingIfNeeded:: ");

        if (!canTrackUser() && trackingStarted) {
            Log.d(TAG, "checkAndStopTrackingIfNeeded::stop tracking");
            trackingStarted = false;
            AppsFlyerLib.getInstance().stop(true, appInfo.getActivity());
        }
    }

    /**
     * Replaces any running schedule. With fixed delay, each flush starts 10 seconds after the
     * previous one ends, on a dedicated thread.
     */
    public final void schedulePendingEventsTimer() {
        Log.d(TAG, "createPendingEventsTimer::");
        if (pendingEventsExecutor != null && !pendingEventsExecutor.isShutdown()) {
            stopPendingEventsTimer();
        }

        pendingEventsExecutor = Executors.newSingleThreadScheduledExecutor();
        pendingEventsExecutor.scheduleWithFixedDelay(this::sendPendingEvents, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * shutdown lets a flush in progress finish but cancels further periodic runs; nulling the
     * field makes the next schedule call build a new executor.
     */
    private void stopPendingEventsTimer() {
        Log.d(TAG, "stopPendingEventsTimer::");
        if (pendingEventsExecutor != null) {
            pendingEventsExecutor.shutdown();
            pendingEventsExecutor = null;
        }
    }

    /**
     * Runs on the timer thread and after a successful start. While tracking is off the queue is
     * kept untouched; otherwise every queued event goes through logEvent and the queue is emptied.
     */
    public final void sendPendingEvents() {
        if (!pendingEvents.isEmpty()) {
            Log.d(TAG, "sendPendingEvents::events=" + pendingEvents.size());
            if (!trackingStarted) {
                Log.d(TAG, "sendPendingEvents:: AppsFlyer SDK isn't initialized");
                return;
            }
            synchronized (pendingEvents) {
                for (Pair<String, JSONObject> event : pendingEvents) {
                    logEvent(event.first, event.second);
                }
                // The queue is cleared even for events logEvent refused because the user can't be
                // tracked, so those are dropped. Events the SDK later rejects are re-added by
                // logEvent's onError callback.
                pendingEvents.clear();
            }
        }
    }

    /**
     * With no privacy service, tracking is always allowed.
     */
    public final boolean canTrackUser() {
        return privacySettings == null || privacySettings.canTrackUser();
    }

    /**
     * True for the children and mixed-children audience modes; it drives san_gate, and it blocks
     * ad views and Unity events.
     */
    public final boolean isChildrenMode() {
        return privacySettings != null &&
                (privacySettings.getAudienceMode() == AudienceMode.CHILDREN ||
                        privacySettings.getAudienceMode() == AudienceMode.MIXED_CHILDREN);
    }

    @Override
    public void forgetUser() {
        Log.d(TAG, "forgetUser: ");
    }

    @Override
    public String getMmpType() {
        // Returns the enum position as text, e.g. "0" for the first constant, so reordering
        // TTPMMPType changes the reported value.
        return String.valueOf(TTPMMPType.TTP_MMP_APPSFLYER.ordinal());
    }

    @Override
    public String getAppsflyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(appInfo.getActivity());
    }

    /**
     * Builds a JSON string from three values stored under savedUaCampaign, savedMediaSource and
     * savedCampaignName, substituting "NA" for any that is missing, e.g.
     * {"campaignId":"NA","mediaSource":"x","campaignName":"NA"}.
     */
    @Override
    public String getAppsFlyerAttributionData() {
        String campaignId = localStorage.getString("savedUaCampaign");
        String mediaSource = localStorage.getString("savedMediaSource");
        String campaignName = localStorage.getString("savedCampaignName");

        // Use "NA" if any of the values are null
        String campaignIdValue = (campaignId != null) ? campaignId : "NA";
        String mediaSourceValue = (mediaSource != null) ? mediaSource : "NA";
        String campaignNameValue = (campaignName != null) ? campaignName : "NA";

        // Create JSON object
        JSONObject json = new JSONObject();
        try {
            json.put("campaignId", campaignIdValue);
            json.put("mediaSource", mediaSourceValue);
            json.put("campaignName", campaignNameValue);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object for getAttributionData", e);
            json = new JSONObject();
        }

        return json.toString();
    }


    @Override
    public String getServiceVersion() {
        // The version is parsed from a fixed string literal, not read from the SDK.
        return TTPUtils.parseServiceVersion("5.8.0.467.4");
    }

    @Override
    public String getNameForFirebaseUserProperty() {
        // Names the user property under which the SDK id is stored.
        return "appsflyerId";
    }

    @Override
    public boolean isAdjustIncluded() {
        return false;
    }

    /**
     * The stop check runs before anything else, so even empty conversion data ends a first-run
     * start for a user who can't be tracked.
     */
    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        Log.d(TAG, "TTPAppsFlyerImpl onConversionDataReceived");
        stopTrackingIfNeeded();

        if (conversionData == null || conversionData.isEmpty()) {
            return;
        }

        // When analytics is missing, the data goes to AppsFlyerRetryTask together with this
        // instance and the timer, instead of being reported now.
        if (analytics == null) {
            Log.d(TAG, "TC-1838: AppsFlyerImpl:onInstallConversionDataLoaded");
            // analytics isn't available yet, retry reporting after 2 seconds
            Timer retryTimer = new Timer();
            retryTimer.schedule(new AppsFlyerRetryTask(this, conversionData, retryTimer), 2000);
        } else {
            Log.d(TAG, "TTPAppsFlyerImpl onConversionDataReceived sent to analytics");
            reportAttributionEvent(conversionData);
        }

    }

    /**
     * Failure still runs the stop check, so a first-run start is stopped even without conversion
     * data.
     */
    @Override
    public void onConversionDataFail(String error) {
        Log.d(TAG, "TTPAppsFlyerImpl onConversionDataRequestFailure " + error);
        stopTrackingIfNeeded();
    }

    /**
     * Deep-link attribution is only logged.
     */
    @Override
    public void onAppOpenAttribution(Map<String, String> map) {
        Log.d(TAG, "TTPAppsFlyerImpl onAppOpenAttribution " + map.toString());
    }

    @Override
    public void onAttributionFailure(String error) {
        Log.d(TAG, "TTPAppsFlyerImpl onAppOpenAttributionFailure " + error);
    }

    /**
     * Decision order: if tracking is running, stop it if consent now forbids it. If it is not
     * running and the user can be tracked, start it. If the user can't be tracked and no run has
     * ever succeeded, start anyway so the first run completes before being stopped. Otherwise do
     * nothing.
     */
    @Override
    public void onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate: consent " + (privacySettings != null ? privacySettings.getConsentStr() : "") + " canTrackUser: " + canTrackUser());
        if (trackingStarted) {
            stopTrackingIfNeeded();
        } else if (canTrackUser()) {
            Log.d(TAG, "onConsentUpdate: consent " + (privacySettings != null ? privacySettings.getConsentStr() : "") + ". AppsFlyer will start tracking.");
            startTracking("onConsentUpdate");
        } else if (!localStorage.getBoolean("AppsFlyerSuccessfulRun", false)) {
            Log.d(TAG, "onConsentUpdate: consent " + (privacySettings != null ? privacySettings.getConsentStr() : "") + " but it's the first session. AppsFlyer will start tracking and stop");
            startTracking("onConsentUpdate");
        } else {
            Log.d(TAG, "onConsentUpdate: consent " + (privacySettings != null ? privacySettings.getConsentStr() : "") + " AppsFlyer will not be tracking and will not be initialized.");
        }
    }

    /**
     * Sends two analytics events. The DeltaDNA one reads the raw keys. The Firebase one prefers
     * the keys in getFallbackValue order. The media source also goes to the game through
     * attribution and to the ads manager as the "sot" keyword.
     */
    public final void reportAttributionEvent(Map<String, Object> conversionData) {
        // conversionJson is built only for the log line; every value is converted to text and null
        // becomes "null".
        JSONObject conversionJson = new JSONObject();
        if (conversionData != null) {
            for (Map.Entry<String, Object> entry : conversionData.entrySet()) {
                try {
                    conversionJson.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "null");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "reportAttributionEvent:: " + conversionJson.toString());
        Log.d(TAG, "reportAttributionEventToDDNA");
        if (analytics != null) {
            try {
                boolean isFacebook = false;
                // The cast assumes is_fb holds a Boolean. Any other type throws, and the catch
                // below skips the whole DeltaDNA event.
                if (conversionData.containsKey("is_fb")) {
                    Boolean isFb = (Boolean) conversionData.get("is_fb");
                    if (isFb != null)
                        isFacebook = isFb;
                }
                JSONObject ddnaAttributionData = new JSONObject();
                // Values are cast to String. Any non-String value throws, and the catch below
                // drops the whole DeltaDNA event.
                String mediaSource = (String) conversionData.get("media_source");
                if (mediaSource == null || mediaSource.isEmpty()) {
                    mediaSource = "ORGANIC";
                }

                String externalAccountId = (String) conversionData.get("external_account_id");
                // Google Ads data from one listed external account id is relabelled "Cross
                // Promotion"; the same rule is repeated for the Firebase event below.
                if (mediaSource.equals("googleadwords_int") && "8915972986".equals(externalAccountId)) {
                    mediaSource = "Cross Promotion";
                }
                ddnaAttributionData.put("acquisitionChannel", mediaSource);

                String afStatus = (String) conversionData.get("af_status");
                // Values starting with "non-organ" in any letter case, e.g. "Non-organic", become
                // NON-ORGANIC. Everything else, null included, becomes ORGANIC.
                if (afStatus != null && afStatus.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) {
                    afStatus = "NON-ORGANIC";
                } else {
                    afStatus = "ORGANIC";
                }

                String siteId = (String) conversionData.get("af_siteid");
                // The site id is cut to 72 characters, e.g. a 100-character id keeps its first 72.
                if (siteId != null && siteId.length() > 72) {
                    siteId = siteId.substring(0, 72);
                }
                ddnaAttributionData.put("afKeywords", conversionData.get("af_keywords") != null ? conversionData.get("af_keywords") : "");
                ddnaAttributionData.put("afAttrStatus", afStatus);
                ddnaAttributionData.put("afAttrMessage", conversionData.get("af_message") != null ? conversionData.get("af_message") : "");
                ddnaAttributionData.put("afAttrMediaSource", mediaSource);
                // The campaign uses campaign_name, then campaign, then an empty string.
                ddnaAttributionData.put("afAttrCampaign", conversionData.get("campaign_name") != null ? conversionData.get("campaign_name") : (conversionData.get("campaign") != null ? conversionData.get("campaign") : ""));
                ddnaAttributionData.put("afAttrSiteID", siteId != null ? siteId : "");
                ddnaAttributionData.put("afAttrSub1", conversionData.get("af_sub1") != null ? conversionData.get("af_sub1") : "");
                ddnaAttributionData.put("afAttrSub2", conversionData.get("af_sub2") != null ? conversionData.get("af_sub2") : "");
                ddnaAttributionData.put("afAttrSub3", conversionData.get("af_sub3") != null ? conversionData.get("af_sub3") : "");
                ddnaAttributionData.put("afAttrSub4", conversionData.get("af_sub4") != null ? conversionData.get("af_sub4") : "");
                ddnaAttributionData.put("afAttrSub5", conversionData.get("af_sub5") != null ? conversionData.get("af_sub5") : "");
                String clickTime = (String) conversionData.get("click_time");
                // A missing or empty click or install time is replaced by a fixed placeholder
                // timestamp, so the field is never empty.
                ddnaAttributionData.put("afAttrClickTime", clickTime == null || clickTime.isEmpty() ? "1970-01-01 00:00:00.000" : clickTime);
                String installTime = (String) conversionData.get("install_time");
                ddnaAttributionData.put("afAttrInstallTime", installTime == null || installTime.isEmpty() ? "1970-01-01 00:00:00.000" : installTime);
                ddnaAttributionData.put("afAttrAgency", conversionData.get("agency") != null ? conversionData.get("agency") : "");
                // The cost model field carries the cost_cents_USD value.
                ddnaAttributionData.put("afAttrCostModel", conversionData.get("cost_cents_USD") != null ? conversionData.get("cost_cents_USD") : "");
                ddnaAttributionData.put("afAttrIsFacebook", isFacebook);
                ddnaAttributionData.put("adName", conversionData.get("af_ad") != null ? conversionData.get("af_ad") : "");
                ddnaAttributionData.put("afAttrAdgroupName", conversionData.get("adgroup") != null ? conversionData.get("adgroup") : "");
                ddnaAttributionData.put("afAttrAdgroupID", conversionData.get("adgroup_id") != null ? conversionData.get("adgroup_id") : "");
                ddnaAttributionData.put("afAttrCampaignID", conversionData.get("campaign_id") != null ? conversionData.get("campaign_id") : "");
                ddnaAttributionData.put("afAttrAdsetName", conversionData.get("Adset") != null ? conversionData.get("Adset") : "");
                ddnaAttributionData.put("afAttrAdsetID", conversionData.get("adset_id") != null ? conversionData.get("adset_id") : "");
                ddnaAttributionData.put("afAttrAdID", conversionData.get("ad_id") != null ? conversionData.get("ad_id") : "");
                // One call sends the same payload to two targets, combined with a bitwise OR.
                analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS | Analytics.ANALYTICS_TARGET_DELTA_DNA, "appsFlyerAttribution", ddnaAttributionData, false, true, true);
            } catch (Exception e) {
                Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.getMessage());
            }
        }

        Log.d(TAG, "reportAttributionEventToFirebase");

        // getFallbackValue returns "" when both keys are absent, and that becomes ORGANIC,
        // matching the DeltaDNA default.
        String mediaSource = getFallbackValue(conversionData, "media_source", "pid");
        if (mediaSource.isEmpty()) {
            mediaSource = "ORGANIC";
        }
        // String.valueOf turns a missing id into "null", so the comparison is simply false rather
        // than throwing.
        String externalAccountId = String.valueOf(conversionData.get("external_account_id"));
        if (mediaSource.equals("googleadwords_int") && externalAccountId.equals("8915972986")) {
            mediaSource = "Cross Promotion";
        }


        // The campaign id uses campaign_id first, then af_c_id.
        String campaignId = getFallbackValue(conversionData, "campaign_id", "af_c_id");

        // This event uses campaign, then c. The DeltaDNA event uses campaign_name, then campaign.
        String campaignName = getFallbackValue(conversionData, "campaign", "c");

        // The game report runs whether or not analytics exists, and carries the SDK's own id.
        attribution.handleAttributionReportToGame(unityDelegate, getAppsflyerId(), campaignId, campaignName, mediaSource);

        // Ad requests are tagged with the resolved media source under "sot".
        if (adsManager != null)
            adsManager.setKeywordForRequest("sot", mediaSource);
        if (analytics != null) {
            try {
                JSONObject attributionData = new JSONObject();
                JSONObject attributionDetails = new JSONObject();

                // af_channel is used as the acquisition channel, or "" when it is missing; this
                // differs from the DeltaDNA event, which uses the media source.
                String acquisitionChannel = (String) conversionData.get("af_channel");
                if (acquisitionChannel == null || acquisitionChannel.isEmpty()) {
                    acquisitionChannel = "";
                }

                String afStatus = (String) conversionData.get("af_status");
                if (afStatus != null && afStatus.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) {
                    afStatus = "NON-ORGANIC";
                } else {
                    afStatus = "ORGANIC";
                }

                String siteId = (String) conversionData.get("af_siteid");
                if (siteId != null && siteId.length() > 72) {
                    siteId = siteId.substring(0, 72);
                }

                attributionData.put("afAttrMediaSource", mediaSource);
                attributionData.put("afAttrCampaign", campaignName);
                attributionData.put("afAttrAdsetName", getFallbackValue(conversionData, "adset", "af_adset"));
                attributionData.put("adName", getFallbackValue(conversionData, "ad", "af_ad"));
                attributionData.put("afAttrSiteID", siteId != null ? siteId : "");
                attributionData.put("acquisitionChannel", acquisitionChannel);
                attributionData.put("afKeywords", conversionData.get("af_keywords") != null ? conversionData.get("af_keywords") : "");
                attributionData.put("afAttrSub1", conversionData.get("af_sub1") != null ? conversionData.get("af_sub1") : "");
                attributionData.put("afAttrSub5", conversionData.get("af_sub5") != null ? conversionData.get("af_sub5") : "");
                attributionData.put("afAttrAgency", getFallbackValue(conversionData, "agency", "af_prt"));
                attributionData.put("afAttrCampaignID", campaignId);
                attributionData.put("afAttrAdsetID", getFallbackValue(conversionData, "adset_id", "af_adset_id"));
                attributionData.put("afAttrAdID", getFallbackValue(conversionData, "ad_id", "af_ad_id"));
                attributionData.put("afAttrAdgroupName", conversionData.get("adgroup") != null ? conversionData.get("adgroup") : "");
                attributionData.put("afAttrAdgroupID", conversionData.get("adgroup_id") != null ? conversionData.get("adgroup_id") : "");
                // Before the first resume sessionId is null, and org.json's put with a null value
                // removes the key, so the field is then absent.
                attributionData.put("sessionId", sessionId);
                attributionData.put("mmp", "appsflyer");
                Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData=" + attributionData);

                attributionDetails.put("cost_cents_USD", conversionData.get("cost_cents_USD") != null ? conversionData.get("cost_cents_USD") : "");
                attributionDetails.put("af_cpi", conversionData.get("af_cpi") != null ? conversionData.get("af_cpi") : "");
                attributionDetails.put("is_first_launch", conversionData.get("is_first_launch") != null ? conversionData.get("is_first_launch") : "");
                attributionDetails.put("af_ad_type", conversionData.get("af_ad_type") != null ? conversionData.get("af_ad_type") : "");
                attributionDetails.put("af_status", afStatus);
                attributionDetails.put("af_message", conversionData.get("af_message") != null ? conversionData.get("af_message") : "");
                attributionDetails.put("af_sub2", conversionData.get("af_sub2") != null ? conversionData.get("af_sub2") : "");
                attributionDetails.put("af_sub3", conversionData.get("af_sub3") != null ? conversionData.get("af_sub3") : "");
                attributionDetails.put("af_sub4", conversionData.get("af_sub4") != null ? conversionData.get("af_sub4") : "");
                attributionDetails.put("af_video_total_length", conversionData.get("af_video_total_length") != null ? conversionData.get("af_video_total_length") : "");
                attributionDetails.put("af_video_played_length", conversionData.get("af_video_played_length") != null ? conversionData.get("af_video_played_length") : "");
                attributionDetails.put("af_playable_played_length", conversionData.get("af_playable_played_length") != null ? conversionData.get("af_playable_played_length") : "");
                attributionDetails.put("af_ad_time_viewed", conversionData.get("af_ad_time_viewed") != null ? conversionData.get("af_ad_time_viewed") : "");
                attributionDetails.put("sessionId", sessionId);
                Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData1=" + attributionDetails);

                // Only attributionData is sent to Firebase.
                analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "appsFlyerAttribution", attributionData, false, true, true);
            } catch (Exception e) {
                Log.e(TAG, "failed to send attribution data to firebase. Exception - " + e.getMessage());
            }
        }
    }

    /**
     * Returns false when the event is refused (user can't be tracked) or queued (tracking not
     * started). Returns true when the event is handed to the SDK, which reports the outcome later
     * through the listener.
     */
    @Override
    public boolean logEvent(String eventName, JSONObject param) {
        if (!canTrackUser()) {
            Log.d(TAG, "logEvent::don't collect the event because of NPA mode");
            return false;
        }

        if (!trackingStarted) {
            Log.d(TAG, "cant log event since appsflyer sdk is not initialized");
            pendingEvents.add(new Pair<>(eventName, param));
            return false;
        }

        Map<String, Object> objectMap = null;
        if (param != null) {
            try {
                // A conversion failure leaves objectMap null, and the event is still sent, without
                // parameters.
                objectMap = TTPUtils.jsonKeyValueToMap(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "log event sent, event name: " + eventName + " param: " + (objectMap != null ? objectMap.toString() : "none"));
        // Each event is recorded in the local events file before the SDK call.
        TTPEventsFileHandler.getInstance().writeEvent(eventName, "AppsFlyer", objectMap);
        AppsFlyerLib.getInstance().logEvent(appInfo.getActivity().getApplicationContext(), eventName, objectMap, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "logEvent: " + eventName + "  success");
            }

            @Override
            public void onError(int errorCode, String error) {
                // add for resending
                pendingEvents.add(new Pair<>(eventName, param));
                try {
                    // param is copied before code, error and eventName are added, so the object
                    // just re-queued for resending is left unchanged.
                    JSONObject prop = param != null ? new JSONObject(param.toString()) : new JSONObject();

                    prop.put("code", errorCode);
                    prop.put("error", error);
                    prop.put("eventName", eventName);

                    if (analytics != null) {
                        // A failure is reported to Firebase as a debug event carrying the original
                        // parameters plus the error details.
                        analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "ttpDebugAFLogEventFailed", prop, false, false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    @Override
    public void logCpeEvent(String eventName) {
        Log.d(TAG, "logCpeEvent eventName = " + eventName);
        // CPE events carry an empty parameter object and follow the normal queue and consent
        // rules.
        logEvent(eventName, new JSONObject());
    }

    /**
     * Checks the config flag, the children audience and non-null ILRD data, then sends af_ad_view
     * straight to the SDK. The event is neither queued nor checked against canTrackUser.
     */
    @Override
    public void reportAdView(TTPMediationType ttpMediationType, String adUnitId, String price, TTPILRDData ilrdData) {
        if (!sendAdViewEvents) {
            Log.d(TAG, "reportAdView called for " + adUnitId + " but configured to not send - ignoring");
            return;
        }

        if (isChildrenMode()) {
            Log.d(TAG, "Cant report ad view since we are in children mode");
            return;
        }

        if (ilrdData == null) {
            Log.d(TAG, "reportAdView called for " + adUnitId + " but ilrdData is null - ignoring");
            return;
        }

        Log.d(TAG, "reportAdView revenue " + ilrdData.getRevenue() + " currency: " + ilrdData.getCurrency() + " type: " + adUnitId);

        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_revenue", ilrdData.getRevenue());
        eventValues.put("af_currency", ilrdData.getCurrency());
        eventValues.put("af_adrev_ad_type", adUnitId);
        TTPEventsFileHandler.getInstance().writeEvent("af_ad_view", "AppsFlyer", eventValues);
        AppsFlyerLib.getInstance().logEvent(appInfo.getActivity().getApplicationContext(), "af_ad_view", eventValues);
    }

    @Override
    public void reportAccumulatedAdRevenue(float value) {
        Log.d(TAG, "reportAccumulatedAdRevenue revenue " + value);
        try {
            JSONObject revenueJson = new JSONObject();
            revenueJson.put("af_revenue", value);
            logEvent("af_user_ad_revenue", revenueJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportPurchase(float revenue, String currency) {
        // Delegates with no product id, so af_content_id is omitted.
        reportPurchase(revenue, currency, null);
    }

    @Override
    public void reportPurchase(final float revenue, final String currency, final String productId) {
        Log.d(TAG, "reportPurchase: price=" + revenue + " currency=" + currency + " productId=" + productId);

        // Same condition as isChildrenMode: purchases are never reported for children audiences.
        boolean shouldReport = !(privacySettings != null &&
                (privacySettings.getAudienceMode() == AudienceMode.CHILDREN ||
                        privacySettings.getAudienceMode() == AudienceMode.MIXED_CHILDREN));

        Log.d(TAG, "shouldReportPurchase: " + shouldReport);

        if (!shouldReport) return;

        // 0 and -1 count as "no price"; any other value, including other negatives, is reported.
        if (revenue == 0 || revenue == -1) {
            Log.d(TAG, "TTPAppsFlyerImpl Ignoring purchase report since price is zero");
            return;
        }

        if (currency == null || currency.isEmpty()) {
            Log.d(TAG, "TTPAppsFlyerImpl Ignoring purchase report since currency is missing");
            return;
        }

        // Sent on the UI thread, directly to the SDK, bypassing the pending queue and the
        // canTrackUser check.
        appInfo.getActivity().runOnUiThread(() -> {
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("af_revenue", revenue);
            eventValues.put("af_currency", currency);
            if (productId != null)
                eventValues.put("af_content_id", productId);
            TTPEventsFileHandler.getInstance().writeEvent("af_purchase", "AppsFlyer", eventValues);
            AppsFlyerLib.getInstance().logEvent(appInfo.getActivity().getApplicationContext(), "af_purchase", eventValues);
            Log.d(TAG, "TTPAppsFlyerImpl reportPurchase price=" + revenue);
        });
    }

    @Override
    public JSONObject parseAttributionData(JSONObject json) {
        JSONObject result = new JSONObject();
        String mediaSource = json.optString("media_source", "NA");
        String campaign = json.optString("campaign", "NA");
        String campaignId = json.optString("af_c_id", "NA");

        try {
            result.put("mediaSource", mediaSource);
            result.put("campaign", campaign);
            result.put("campaignId", campaignId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Unity entry point: refused in children mode. Unparseable JSON falls back to an empty object,
     * and the event is still logged.
     */
    public void logEventUnity(String eventName, String eventValuesString) {
        if (isChildrenMode()) {
            Log.d(TAG, "Cant log event since we are in children mode");
            return;
        }

        JSONObject eventValues = new JSONObject();
        try {
            eventValues = new JSONObject(eventValuesString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logEvent(eventName, eventValues);

    }

    /**
     * Returns the primary value when it is non-null, else the fallback, else "". Example: {pid:
     * "x"} with keys media_source and pid gives "x". An empty primary string is returned as is,
     * and a non-String value throws ClassCastException.
     */
    public static String getFallbackValue(Map<String, Object> data, String primaryKey, String fallbackKey) {
        String primary = (String) data.get(primaryKey);
        String fallback = (String) data.get(fallbackKey);

        // If the primary value is null, use the fallback value.
        // If both are null, an empty string is returned.
        return primary != null ? primary : (fallback != null ? fallback : "");
    }
}
