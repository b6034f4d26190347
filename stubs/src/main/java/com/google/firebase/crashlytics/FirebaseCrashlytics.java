// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not served here.
// Keeps the user id, log lines, custom keys and recorded exceptions, and prints the user id and each exception.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics sInstance;

    private String mUserId;
    private final List<String> mLogs = new ArrayList<>();
    private final Map<String, String> mCustomKeys = new LinkedHashMap<>();
    private final List<Throwable> mExceptions = new ArrayList<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
        System.out.println("Crashlytics <- setUserId(" + userId + ")");
    }

    /**
     * Log lines, custom keys and exceptions stay only in memory and are never sent, whereas the
     * real SDK reports them with crash sessions.
     */
    public synchronized void log(String message) {
        mLogs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        mExceptions.add(throwable);
        System.out.println("Crashlytics <- recordException(" + throwable + ")");
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(mLogs);
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(mCustomKeys);
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(mExceptions);
    }
}
