/*
 * Readiness needs both the setup flag and an empty pending list, and all of it shares TTPStartup's
 * monitor. Nothing is notified when readiness changes; it is only logged, and callers poll
 * isReady. A prerequisite created after readiness makes isReady false again until it is fulfilled.
 */
package com.caltavia.ttplugins.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Startup gate: ready once the service manager finished setup and every prerequisite that a
 * module created (consent, for one) was fulfilled.
 */
public class TTPStartup {

    private static final String TAG = "TTPStartup";

    private final List<Prerequisite> mPending = new ArrayList<>();
    private boolean mServiceManagerInitiated;

    public synchronized void serviceManagerInitiated() {
        mServiceManagerInitiated = true;
        Log.d(TAG, "serviceManagerInitiated::ready=" + isReady());
    }

    public synchronized boolean isReady() {
        return mServiceManagerInitiated && mPending.isEmpty();
    }

    public synchronized Prerequisite createStartupPrerequisite() {
        Prerequisite prerequisite = new Prerequisite();
        mPending.add(prerequisite);
        return prerequisite;
    }

    public class Prerequisite {
        public void prerequisiteFulfilled() {
            synchronized (TTPStartup.this) {
                // Prerequisite keeps Object equality, so this removes that exact instance.
                // Fulfilling it a second time changes nothing.
                mPending.remove(this);
                Log.d(TAG, "prerequisiteFulfilled::ready=" + isReady());
            }
        }
    }
}
