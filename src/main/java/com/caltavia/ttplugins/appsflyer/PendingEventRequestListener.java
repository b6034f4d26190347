package com.caltavia.ttplugins.appsflyer;

import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker.Result;

import com.appsflyer.attribution.AppsFlyerRequestListener;

/**
 * Ties one AppsFlyer logEvent call to its worker; error and success both count as completed, so
 * one failure does not stall the worker's future. The error code is not used.
 */
public final class PendingEventRequestListener implements AppsFlyerRequestListener {
    public final TTPPendingEventsWorker worker;
    public final String eventName;
    public final CallbackToFutureAdapter.Completer<Result> completer;

    public PendingEventRequestListener(final TTPPendingEventsWorker worker,
                                       final String eventName,
                                       final CallbackToFutureAdapter.Completer<Result> completer) {
        this.worker = worker;
        this.eventName = eventName;
        this.completer = completer;
    }

    @Override
    public final void onError(int errorCode, String error) {
        Log.e("TTPPendingEventsWorker", "failed to logEvent: " + eventName + ", error: " + error);

        TTPPendingEventsWorker.markEventCompleted(worker, completer);
    }

    @Override
    public final void onSuccess() {
        Log.d("TTPPendingEventsWorker", "logEvent: " + eventName + " success");

        TTPPendingEventsWorker.markEventCompleted(worker, completer);
    }
}
