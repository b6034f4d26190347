/*
 * Two kinds of listener are kept. Lifecycle Listeners sit in a list and are called in registration
 * order. A single AdShowListener slot receives pauses and resumes of other activities. Resume and
 * pause also update TTPSessionMgr.
 */
package com.caltavia.ttplugins.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the host activity's lifecycle to every registered listener. Resume is first counted by
 * TTPSessionMgr, and the listeners receive the session state it gives.
 */
public class TTPAppLifeCycleMgr {

    private static final String TAG = "TTPAppLifeCycleMgr";

    private final TTPSessionMgr mSessionMgr;
    /**
     * Copy-on-write, so a listener can register during a dispatch. The running loop uses a
     * snapshot, and the new listener misses the current event. Registering the same listener twice
     * delivers every event to it twice.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * One slot only: registering replaces the previous listener.
     */
    private AdShowListener mAdShowListener;

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr) {
        mSessionMgr = sessionMgr;
    }

    public void register(Listener listener) {
        mListeners.add(listener);
    }

    public long getSessionNumber() {
        return mSessionMgr.getSessionNumber();
    }

    public void onStart(Bundle extras) {
        for (Listener listener : mListeners) {
            listener.onStart(extras);
        }
    }

    public void onResume() {
        // The session manager is asked first, so every listener receives the state of this resume.
        TTPSessionMgr.SessionState sessionState = mSessionMgr.onResume();
        Log.d(TAG, "onResume::sessionState=" + sessionState);
        for (Listener listener : mListeners) {
            listener.onResume(sessionState);
        }
    }

    public void onPaused() {
        // The session manager hears of the pause before the listeners do.
        mSessionMgr.onPaused();
        for (Listener listener : mListeners) {
            listener.onPaused();
        }
    }

    public void onStop() {
        for (Listener listener : mListeners) {
            listener.onStop();
        }
    }

    public void onDestroy() {
        for (Listener listener : mListeners) {
            listener.onDestroy();
        }
    }

    /**
     * @return true when a listener consumed the back press; the listeners after it are not asked.
     */
    public boolean onBackPressed() {
        for (Listener listener : mListeners) {
            if (listener.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The boolean each listener returns is ignored; every listener is called.
        for (Listener listener : mListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void registerAdShowListener(AdShowListener listener) {
        mAdShowListener = listener;
    }

    public void unregisterAdShowListener() {
        mAdShowListener = null;
    }

    public boolean isAdShowListenerRegistered() {
        return mAdShowListener != null;
    }

    /**
     * Pause of another activity (an ad's) while an ad-show listener is registered.
     */
    public void onPaused(String extra) {
        // Read once into a local, so an unregister between the check and the call cannot turn it
        // into a null call.
        AdShowListener listener = mAdShowListener;
        if (listener != null) {
            listener.onPaused(extra);
        }
    }

    public void onResume(String extra) {
        AdShowListener listener = mAdShowListener;
        if (listener != null) {
            listener.onResume(extra);
        }
    }

    public interface Listener {
        void onStart(Bundle state);

        void onResume(TTPSessionMgr.SessionState sessionState);

        void onPaused();

        void onStop();

        void onDestroy();

        boolean onBackPressed();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface AdShowListener {
        void onPaused(String extra);

        void onResume(String extra);
    }
}
