/*
 * Events are grouped by agent name in a map guarded by this object's monitor. storeEvent appends
 * to the map. flush takes an agent's whole list out, replays it through the agent outside the
 * lock, and puts the failures back ahead of anything stored in the meantime. The constructor reads
 * the file and deletes it, so the file exists only between a save and the next construction.
 * Saving happens only if the caller registers getDelegate with the app lifecycle.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per agent name, the events that could not go out, and hands them back to their agent on
 * flush. Its lifecycle delegate saves the store to a file under the cache directory when the app
 * stops; the next start reads it back, so the events outlive the process.
 */
public class EventStorage {
    private static final String TAG = "EventStorage";
    /**
     * Appended to the cache directory string, so the leading slash is what separates the two.
     */
    private static final String STORAGE_FILE = "/ttpsdk/storedEvents.json";
    private static final String KEY_NAME = "name";
    private static final String KEY_PARAMS = "params";

    private final Map<String, List<JSONObject>> mEvents = new HashMap<>();
    private final File mFile;
    private final AppLifeCycleOptionalListener mDelegate = new AppLifeCycleOptionalListener() {
        @Override
        public void onStop() {
            save();
        }
    };

    public EventStorage(TTPAppInfo appInfo) {
        // Loads before any storeEvent can run, so restored events come before new ones.
        mFile = new File(appInfo.getCacheDir() + STORAGE_FILE);
        load();
    }

    public AppLifeCycleOptionalListener getDelegate() {
        return mDelegate;
    }

    public synchronized void storeEvent(String agentName, String eventName, JSONObject params) {
        JSONObject event = new JSONObject();
        try {
            event.put(KEY_NAME, eventName);
            // Null params are stored as an empty object, so flush always hands the agent an
            // object.
            event.put(KEY_PARAMS, params != null ? params : new JSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "storeEvent:: failed to store " + eventName + " - " + e.getMessage());
            return;
        }
        List<JSONObject> events = mEvents.get(agentName);
        if (events == null) {
            events = new ArrayList<>();
            mEvents.put(agentName, events);
        }
        events.add(event);
    }

    /**
     * Sends the agent's stored events through the agent, in the order they were stored; those it
     * fails to send again stay stored.
     */
    public void flush(TTPAnalyticsAgent agent) {
        List<JSONObject> events;
        synchronized (this) {
            // Removing the list under the lock lets the agent log without holding it. A storeEvent
            // arriving meanwhile for the same agent starts a fresh list.
            events = mEvents.remove(agent.getName());
        }
        List<JSONObject> failed = new ArrayList<>();
        if (events != null) {
            Log.d(TAG, "flush:: " + events.size() + " events of " + agent.getName());
            for (JSONObject event : events) {
                if (!agent.agentLogEvent(event.optString(KEY_NAME), event.optJSONObject(KEY_PARAMS))) {
                    failed.add(event);
                }
            }
        }
        // Failed events go back in front of newer ones. For example, with [a, b, c] stored, b
        // failing and d stored during the flush, the list becomes [b, d].
        if (!failed.isEmpty()) {
            synchronized (this) {
                List<JSONObject> later = mEvents.get(agent.getName());
                if (later != null) {
                    failed.addAll(later);
                }
                mEvents.put(agent.getName(), failed);
            }
        }
        // Called even when nothing was stored or everything failed.
        agent.flushIsDone();
    }

    /**
     * Rewrites the whole file with every agent's events; mkdirs creates the directory on first
     * save. Errors are only logged.
     */
    private synchronized void save() {
        JSONObject store = new JSONObject();
        try {
            for (Map.Entry<String, List<JSONObject>> entry : mEvents.entrySet()) {
                store.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
            mFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(mFile)) {
                out.write(store.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "save:: " + e.getMessage());
        }
    }

    private synchronized void load() {
        if (!mFile.exists()) {
            return;
        }
        try {
            // load is synchronized and storeEvent takes the same monitor again. Java locks are
            // reentrant, so this does not deadlock.
            JSONObject store = new JSONObject(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> agents = store.keys(); agents.hasNext(); ) {
                String agentName = agents.next();
                JSONArray events = store.getJSONArray(agentName);
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    storeEvent(agentName, event.getString(KEY_NAME), event.optJSONObject(KEY_PARAMS));
                }
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "load:: " + e.getMessage());
        }
        // The file is deleted even after a failed read, so a corrupt file is dropped rather than
        // re-read on every start.
        mFile.delete();
    }
}
