/*
 * Receives application-wide activity lifecycle callbacks and acts only on those for the one
 * Activity given at construction. For that activity it forwards start, resume, pause, stop and
 * destroy to the app lifecycle manager. For every one of these except pause, it then sends a
 * matching event to Unity through the messenger. Pause and resume of any other activity are
 * forwarded with its class name, but only while the manager reports an ad-show listener
 * registered. Everything else is only logged.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

public class TTPActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Event names passed to the Unity messenger. Destroy uses the literal
     * "OnNativeAndroidDestroy", and pause sends no event.
     */
    public static final String ON_NATIVE_ANDROID_START = "OnNativeAndroidStart";
    public static final String ON_NATIVE_ANDROID_STOP = "OnNativeAndroidStop";
    public static final String ON_NATIVE_ANDROID_RESUME = "OnNativeAndroidResume";
    private static final String TAG = "TTPActivityLifecycleCallbacks";
    private final Activity mActivity;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private final TTPUnityMessenger mUnityMessenger;

    public TTPActivityLifecycleCallbacks(Activity activity,
                                         TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger messenger) {
        super();
        mActivity = activity;
        mAppLifeCycleMgr = appLifeCycleMgr;
        mUnityMessenger = messenger;
    }

    /**
     * Every Unity event goes through here, so each one is logged before it is sent.
     */
    private void psdkUnitySendMessage(String method) {
        Log.d(TAG, "psdkUnitySendMessage::method=" + method);
        mUnityMessenger.unitySendMessagePsdkEventSystem(method);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated::activity=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed::activity=" + activity.getLocalClassName());
        // Matches with equals against the stored activity, so destroying any other activity leaves
        // the manager and Unity untouched.
        if (mActivity.equals(activity)) {
            // In each forwarded callback the manager is called before Unity, so its state is
            // already updated when the Unity side gets the event.
            mAppLifeCycleMgr.onDestroy();
            psdkUnitySendMessage("OnNativeAndroidDestroy");
        } else {
            Log.d(TAG, "onActivityDestroyed::ignoring");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            mAppLifeCycleMgr.onPaused();
        } else if (mAppLifeCycleMgr.isAdShowListenerRegistered()) {
            mAppLifeCycleMgr.onPaused(activity.getLocalClassName());
        } else {
            Log.d(TAG, "onActivityPaused::ignoring");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            mAppLifeCycleMgr.onResume();
            psdkUnitySendMessage(ON_NATIVE_ANDROID_RESUME);
        } else if (mAppLifeCycleMgr.isAdShowListenerRegistered()) {
            mAppLifeCycleMgr.onResume(activity.getLocalClassName());
        } else {
            Log.d(TAG, "onActivityResumed::ignoring");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState::activity=" + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            // getExtras returns null when the launching intent carries no extras, so onStart must
            // accept null.
            mAppLifeCycleMgr.onStart(activity.getIntent().getExtras());
            psdkUnitySendMessage(ON_NATIVE_ANDROID_START);
        } else {
            Log.d(TAG, "onActivityStarted::ignoring");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped::activity=" + activity.getLocalClassName());
        if (mActivity.equals(activity)) {
            mAppLifeCycleMgr.onStop();
            psdkUnitySendMessage(ON_NATIVE_ANDROID_STOP);
        } else {
            Log.d(TAG, "onActivityStopped::ignoring");
        }
    }
}
