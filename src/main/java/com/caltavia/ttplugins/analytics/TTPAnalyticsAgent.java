/*
 * Base class for analytics agents: it enriches, validates and routes events, and holds timed
 * events until they end. setup has to run first, since it creates the timed-event map and
 * validator, pulls services from the service map, registers a lifecycle listener and puts the
 * agent in stored mode. logEvent passes params through agentModifyParams and
 * agentNormalizeRemoteConfigParameters. It then remembers a timed start, queues the event in
 * EventStorage, or validates it and sends it with agentLogEvent, storing it when the send fails.
 * endStoredMode turns queuing off and asks the storage to flush through this agent, and on app
 * stop the listener ends every open timed event.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TTPAnalyticsAgent {

    protected static final String TIMED_EVENT_START_TIME_KEY = "psdkAnalyticsTimedEventStartTime";
    protected static final String TIMED_EVENT_DURATION = "eventDuration";
    public static final String CONFIG_KEY_AGENT_KEY = "key";
    protected static final String SESSION_DURATION = "timeInSession";
    protected static final String TOTAL_GAME_DURATION = "timeSinceInstall";
    private static final String TAG = "TTPAnalyticsAgent";
    /**
     * Multiplies a millisecond count into seconds as a float, e.g. 2500 ms * 0.001 = 2.5.
     */
    public static final float MILISEC_TO_SEC = 0.001f;

    protected JSONObject mConfig;
    protected String mKey;
    /**
     * Keyed by event name, each value is the params captured at the start plus the start time in
     * ms; starting the same name again replaces the earlier entry.
     */
    protected Map<String, JSONObject> mTimedEvents;
    protected TTPAppInfo mAppInfo;
    protected AnalyticsValidator mValidator;
    protected EventStorage mEventStorage;
    /**
     * Set to true by setup, so events are queued in storage until endStoredMode is called.
     */
    protected boolean mStoreEventsMode;
    /**
     * When true, logEvent sends events even while in stored mode.
     */
    protected boolean mForceFlush;
    protected TTPAppLifeCycleMgr mAppLifeCycleMgr;
    protected TTPLocalStorage mLocalStorage;
    protected TTPAnalytics mAnalytics;
    protected TTPGameTimeManager mGameTimeManager;

    /**
     * Leaves every field null, so a subclass using it has to call setup before logging, since
     * logEvent and endTimedEvent use the map, storage and validator that setup creates.
     */
    protected TTPAnalyticsAgent() {

    }

    /**
     * remoteConfig is not used by this base constructor.
     */
    public TTPAnalyticsAgent(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage, JSONObject config, JSONObject remoteConfig) {
        setup(serviceMap, eventStorage, config);
    }

    public void addExtras(JSONObject extras) {
    }

    protected abstract boolean agentConfigure();

    protected abstract boolean agentLogEvent(String eventName, JSONObject jsonParams);

    protected abstract JSONObject agentModifyParams(String eventName, JSONObject jsonParams, boolean excludeExtras);

    /**
     * Default hook returns the params unchanged; subclasses may return a different object, which
     * logEvent then uses.
     */
    protected JSONObject agentNormalizeRemoteConfigParameters(JSONObject jsonParams) {
        return jsonParams;
    }

    protected void agentValidateParams(String eventName, JSONObject jsonParams) {

    }

    /**
     * Does nothing when setAnalytics was never called.
     */
    protected void disableAgent() {
        if (mAnalytics != null) {
            mAnalytics.disableAgent(this);
        }
    }

    /**
     * The flag is cleared before flushing, so from this point logEvent sends events instead of
     * storing them.
     */
    protected void endStoredMode() {
        Log.d(TAG, "endStoredMode:");
        mStoreEventsMode = false;
        mEventStorage.flush(this);
    }


    /**
     * Removes the stored entry, turns the time since start into whole seconds, merges the caller's
     * params over the stored ones (the caller wins on equal keys) and logs the result as a normal
     * event. Example: a start at 10,000 ms and an end at 13,700 ms give 3700 * 0.001 = 3.7, cast
     * to 3.
     */
    public void endTimedEvent(String eventName, JSONObject jsonParams) {
        if (mTimedEvents.containsKey(eventName)) {
            try {
                if (jsonParams != null) {
                    // validateParams returns nothing, so the event is logged whatever the
                    // validation finds.
                    validateParams(eventName, jsonParams);
                }
                JSONObject inputParams = mTimedEvents.remove(eventName);
                // A missing start time throws here, and the event is then dropped, because its
                // entry was already removed from the map.
                long startTime = inputParams.getLong(TIMED_EVENT_START_TIME_KEY);
                inputParams.remove(TIMED_EVENT_START_TIME_KEY);

                long endTime = new DateTime().getMillis();
                int eventDuration = (int) ((endTime - startTime) * MILISEC_TO_SEC);

                inputParams.put(TIMED_EVENT_DURATION, eventDuration);
                if (jsonParams != null) {
                    Iterator<String> keys = jsonParams.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        inputParams.put(key, jsonParams.get(key));
                    }
                }

                // timedEventStart is false, so the ended event goes through the normal routing,
                // including storage while in stored mode.
                logEvent(eventName, inputParams, false, false);
            } catch (JSONException exc) {
                Log.e(getName(), "internal issue - will not send endLogEvent for event - " + eventName + ". Exception - " + exc.getMessage());
            }
        } else {
            Log.w(getName(), "endTimedEvent for event - " + eventName + " but the timed event was not started - ignoring end timed event");
        }
    }

    protected void flushIsDone() {

    }

    public void forgetUser() {
    }

    public JSONObject getAdditionalEventParams() {
        return null;
    }

    public abstract String getCustomerUserId();

    /**
     * A key that is already set short-circuits; otherwise the "key" field of mConfig is read. When
     * that field is missing, the exception is logged and the result is false.
     */
    protected boolean getKeyFromConfig() {
        if (mKey != null && !mKey.isEmpty()) {
            return true;
        }

        if (mConfig != null) {
            try {
                mKey = mConfig.getString(CONFIG_KEY_AGENT_KEY);
            } catch (JSONException exception) {
                Log.e(getName(), "failed to parse key. exception - " + exception.getMessage());
            }

            return (mKey != null && !mKey.isEmpty());
        }

        return false;
    }

    /**
     * Subclasses override this. The name tags stored events and is compared with "FirebaseAgent"
     * to bypass storing.
     */
    public String getName() {
        return TAG;
    }

    public boolean isStoredEventsMode() {
        return mStoreEventsMode;
    }

    public void logEvent(String eventName, JSONObject jsonParams, boolean timedEventStart, boolean excludeExtras) {
        // excludeExtras is passed both as isInternalEvent and as excludeExtras.
        logEvent(eventName, jsonParams, timedEventStart, excludeExtras, excludeExtras);
    }

    /**
     * Routing: a timed start is only remembered, not sent. In stored mode (unless forced or the
     * agent is FirebaseAgent) events go to storage. Otherwise they are sent and stored if the send
     * reports failure. Only excludeExtras reaches agentModifyParams; isInternalEvent is not read
     * here.
     */
    public void logEvent(String eventName, JSONObject jsonParams, boolean timedEventStart, boolean isInternalEvent, boolean excludeExtras) {
        // An empty object replaces null so that the hooks and the put calls below always get an
        // object.
        if (jsonParams == null) {
            jsonParams = new JSONObject();
        }

        // firebaseRemoteConfig params are passed on without agent modification
        JSONObject newParams = eventName.equalsIgnoreCase("firebaseRemoteConfig") ? jsonParams : agentModifyParams(eventName, jsonParams, excludeExtras);
        newParams = agentNormalizeRemoteConfigParameters(newParams);
        Log.v(getName(), "logEvent called. event - " + eventName + ", params - " + (newParams != null ? newParams.toString() : "null"));

        if (timedEventStart) {
            try {
                long startTime = new DateTime().getMillis();
                // The start time is written into the params object that is remembered; nothing is
                // sent until endTimedEvent.
                newParams.put(TIMED_EVENT_START_TIME_KEY, startTime);
                mTimedEvents.put(eventName, newParams);

                Log.v(getName(), "began timed event - " + eventName + " with Params : " + newParams.toString());
            } catch (JSONException e) {
                Log.e(TAG, "error logging timed event. exception - " + e.getMessage());
            }
        } else if (mStoreEventsMode && !mForceFlush && !getName().equals("FirebaseAgent")) {
            Log.d(TAG, "logEvent: " + eventName + " mStoreEventsMode=" + mStoreEventsMode + " mForceFlush=" + mForceFlush);
            mEventStorage.storeEvent(getName(), eventName, newParams);

            Log.v(getName(), "storing event - " + eventName + " with Params : " + newParams.toString());
        } else {
            // Validation runs on a deep copy just before sending, so the agent sends exactly what
            // the hooks produced.
            validateParams(eventName, newParams);

            boolean success = agentLogEvent(eventName, newParams);

            // A failed send is kept in storage under this agent's name.
            if (!success) {
                // save offline
                mEventStorage.storeEvent(getName(), eventName, newParams);
                Log.e(getName(), "failed to log event - " + eventName + " , storing it for later.");
            }
        }
    }

    public abstract void onReceivedGeo(String countryCode);

    public void removeExtras(String[] extraNames) {
    }

    public void setAnalytics(TTPAnalytics analytics) {
        mAnalytics = analytics;
    }

    public void setFirebaseInstanceId(String instanceId) {

    }


    /**
     * Order matters: the map, validator and stored-mode flag are set before the lifecycle listener
     * is registered, and that listener's onStop reads mTimedEvents.
     */
    protected void setup(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage, JSONObject config) {
        mTimedEvents = new HashMap<>();
        mValidator = new AnalyticsValidator();
        mStoreEventsMode = true;

        mConfig = config;
        mEventStorage = eventStorage;
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        // The inner listener ends open timed events when the app stops.
        mAppLifeCycleMgr.register(new LifeCycleListener());
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);
    }

    protected void validateParams(String eventName, JSONObject jsonParams) {
        try {
            // perform a deep copy - we don't want to modify params after/during validation.
            JSONObject params = new JSONObject(jsonParams.toString());
            agentValidateParams(eventName, params);


            // Both the agent hook and the common validator see only the copy; if the round trip
            // through a string fails, the error is logged and neither of them runs.
            mValidator.validateParams(params);
        } catch (JSONException exc) {
            Log.e(getName(), "faled to parse params json. Exception - " + exc.getMessage());
        }
    }

    /**
     * Implemented by DeltaDNAAgent, which keeps the user id and ready flag it is given.
     */
    public interface DdnaProvider {
        void ddnaIsReady(boolean ddnaIsEnabled, String customerUserId);
    }

    public interface FirebaseProvider {
        String getFirebaseInstanceId();

        void setFirebaseInstanceId(String instanceId);
    }

    public interface RemoteValueProvider {
        void addAnalyticsListener(Analytics.RemoteValueReadyListener remoteValueReadyListener);

        boolean didFetchComplete();

        JSONObject getConfig();

        String getFirebaseCurrentConfig();

        JSONObject getInternalConfig();

        boolean getRemoteDictionaryForKeys(Set<String> keys, Analytics.RemoteDictionaryRequestListener remoteDictionaryRequestListener, double timeout);

        boolean getRemoteValue(String key, Analytics.RemoteValueRequestListener remoteValueRequestListener, double timeout);

        String getStringValue(String key);

        boolean isPremiumMode();

        void setUserProperties(Map<String, String> properties);

        void triggerMidSessionConfigFetch(List<String> keys);
    }

    /**
     * Only onStop does work: it ends every open timed event, so their durations are logged before
     * the app stops.
     */
    protected class LifeCycleListener extends AppLifeCycleOptionalListener {
        @Override
        public void onResume(TTPSessionMgr.SessionState sessionState) {
        }

        @Override
        public void onStop() {
            // Iterates over a copy of the key set, because endTimedEvent removes entries from
            // mTimedEvents during the loop.
            for (String eventName : new ArrayList<>(mTimedEvents.keySet())) {
                endTimedEvent(eventName, mTimedEvents.get(eventName));
            }

            mTimedEvents.clear();
        }
    }
}
