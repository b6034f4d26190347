// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served here.
// Keeps its defaults and settings. Its server is a JSON file of key/value pairs that the system
// property "firebase.remoteconfig.file" names: fetch reads it (and fails when the property is unset or
// the file cannot be read); activate makes the fetched values current and tells whether they changed.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FirebaseRemoteConfig {

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    /** The setting that names the replacement server's file. */
    public static final String SERVER_FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActive = new HashMap<>();
    private Map<String, String> mFetched;
    private FirebaseRemoteConfigSettings mSettings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
        return Tasks.forResult(null);
    }

    /**
     * The stored settings are never read: no minimum fetch interval throttles repeated calls and
     * no fetch timeout applies, unlike the real client.
     */
    public synchronized Task<Void> fetch() {
        String path = System.getProperty(SERVER_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return Tasks.forException(new Exception("remote config server not set (" + SERVER_FILE_PROPERTY + ")"));
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, String.valueOf(json.get(key)));
            }
            mFetched = fetched;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(new Exception("remote config fetch failed: " + e.getMessage(), e));
        }
    }

    public synchronized Task<Boolean> activate() {
        if (mFetched == null) {
            return Tasks.forResult(false);
        }
        boolean changed = !mFetched.equals(mActive);
        mActive = mFetched;
        mFetched = null;
        return Tasks.forResult(changed);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : mDefaults.keySet()) {
            all.put(key, getValue(key));
        }
        for (String key : mActive.keySet()) {
            all.put(key, getValue(key));
        }
        return all;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (mActive.containsKey(key)) {
            return new FirebaseRemoteConfigValue(mActive.get(key), VALUE_SOURCE_REMOTE);
        }
        if (mDefaults.containsKey(key)) {
            return new FirebaseRemoteConfigValue(mDefaults.get(key), VALUE_SOURCE_DEFAULT);
        }
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }
}
