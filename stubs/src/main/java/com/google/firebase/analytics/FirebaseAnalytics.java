// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served here.
// Records the events and user properties it is given and prints them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final String mAppInstanceId = UUID.randomUUID().toString().replace("-", "");
    private final List<String> mEvents = new ArrayList<>();
    private final Map<String, String> mUserProperties = new LinkedHashMap<>();
    private long mSessionTimeoutMillis = 30 * 60 * 1000L;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * The value is only stored and no session is ever timed or ended here, while the real SDK ends
     * a session after this long without activity.
     */
    public void setSessionTimeoutDuration(long milliseconds) {
        mSessionTimeoutMillis = milliseconds;
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(mAppInstanceId);
    }

    public synchronized void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
        System.out.println("Firebase <- setUserProperty(" + name + "=" + value + ")");
    }

    /**
     * Any event name and any parameters are recorded, without the real SDK's checks on name format
     * and limits.
     */
    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : params.keySet()) {
                line.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        line.append('}');
        mEvents.add(line.toString());
        System.out.println("Firebase <- logEvent(" + line + ")");
    }

    /** The events received so far, each as "name {key=value, ...}". */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized Map<String, String> getUserProperties() {
        return new LinkedHashMap<>(mUserProperties);
    }
}
