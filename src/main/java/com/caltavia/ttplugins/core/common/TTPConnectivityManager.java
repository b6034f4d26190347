/*
 * Keeps the last reported connected state, seeded from TTPUtils.isNetworkAvailable at
 * construction, and registers a receiver for connectivity broadcasts on the application context.
 * Each broadcast makes onNetworkChanged query the network again. Only when that answer differs
 * from the stored state is the state updated and every registered listener called with the new
 * value. Listeners run on the thread that delivers the broadcast, the main thread for a receiver
 * registered without a handler.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the device goes online or offline.
 */
public class TTPConnectivityManager {

    private static final String TAG = "TTPConnectivityManager";

    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final Activity mActivity;
    /**
     * CopyOnWriteArrayList lets the broadcast thread iterate while addListener runs on another
     * thread, without a ConcurrentModificationException.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds what listeners were last told, not a live reading; volatile because the receiver
     * callback reads and writes it.
     */
    private volatile boolean mConnected;

    public TTPConnectivityManager(Activity activity, TTPServiceManager.ServiceMap serviceMap) {
        mActivity = activity;
        mConnected = TTPUtils.isNetworkAvailable(activity);
        // Registered on the application so it outlives the activity. The sticky broadcast that
        // arrives at once changes nothing unless the state differs.
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Queries the network on every call instead of returning mConnected, so it can be ahead of
     * what listeners have been told.
     */
    public boolean isConnectedToTheInternet() {
        return TTPUtils.isNetworkAvailable(mActivity);
    }

    public void addListener(Listener listener) {
        // Null and an already-present listener are ignored, so each listener hears a change once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    private void onNetworkChanged() {
        boolean connected = isConnectedToTheInternet();
        // Example: seeded false, a broadcast while still offline returns here; the next one that
        // finds a network sets true and notifies.
        if (connected == mConnected) {
            return;
        }
        mConnected = connected;
        Log.d(TAG, "connectivity changed, connected - " + connected);
        for (Listener listener : mListeners) {
            listener.onConnectivityChanged(connected);
        }
    }
}
