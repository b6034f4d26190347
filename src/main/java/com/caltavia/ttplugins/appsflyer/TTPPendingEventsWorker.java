/*
 * A WorkManager worker that replays queued AppsFlyer events. The constructor decodes the input
 * data's flat "events" array of name and JSON pairs into pendingEvents. startWork wraps
 * processPendingEvents in a future. That method initialises AppsFlyer with the "appsFlyerKey"
 * input and sends each event with its own PendingEventRequestListener. Every listener callback,
 * success or error, calls markEventCompleted. It counts completions under the worker's lock and
 * resolves the future with success once the count reaches the number of pending events.
 */
package com.caltavia.ttplugins.appsflyer;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.appsflyer.AppsFlyerLib;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPPendingEventsWorker extends ListenableWorker {
    public final Context context;
    public final String appsFlyerDevKey;
    public final ArrayList<Pair<String, JSONObject>> pendingEvents = new ArrayList<Pair<String, JSONObject>>();

    /**
     * Boxed count, read and written only while holding the worker's monitor in markEventCompleted.
     */
    public Integer completedCount = 0;

    public TTPPendingEventsWorker(final @NonNull Context appContext, final @NonNull WorkerParameters params) {
        super(appContext, params);

        this.context = appContext;
        appsFlyerDevKey = params.getInputData().getString("appsFlyerKey");
        // Entries alternate name then JSON text. For example, ["purchase", "{\"price\":1}",
        // "level", "{}"] gives two pairs.
        String[] events = params.getInputData().getStringArray("events");
        if (events != null) {
            // An odd length rejects the whole array, leaving pendingEvents empty.
            if (events.length % 2 != 0) {
                Log.e("TTPPendingEventsWorker", "invalid pending events list");
            } else {
                for (int i = 0; i < events.length; i += 2) {
                    try {
                        // A pair whose JSON fails to parse is skipped. pendingEvents.size()
                        // therefore matches the number of listeners created later, which keeps the
                        // completion count reachable.
                        pendingEvents.add(new Pair<String, JSONObject>(events[i], new JSONObject(events[i+1])));
                    } catch (JSONException e) {
                        Log.e("TTPPendingEventsWorker", "failed to restore event - " + e.getMessage());
                    }
                }
            }
        } else {
            Log.d("TTPPendingEventsWorker", "empty pending events list");
        }
    }

    public static void markEventCompleted(final TTPPendingEventsWorker worker,
                                          final CallbackToFutureAdapter.Completer<Result> completer) {
        // Callbacks can arrive on other threads, so the increment and the comparison must happen
        // together under the lock. Example: with three events, the third callback raises the count
        // to 3 and resolves the future.
        synchronized (worker) {
            worker.completedCount += 1;
            if (worker.completedCount >= worker.pendingEvents.size()) {
                completer.set(Result.success());
            }
        }
    }

    public final Object processPendingEvents(final @NonNull CallbackToFutureAdapter.Completer<Result> completer) {
        // An empty list resolves the future immediately. Execution still continues, so AppsFlyer
        // is initialised and the loop simply does nothing.
        if (pendingEvents.size() == 0) {
            Log.d("TTPPendingEventsWorker", "startWork:: empty events list");
            completer.set(Result.success());
        }

        // init AppsFlyer
        AppsFlyerLib.getInstance().waitForCustomerUserId(false);
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, null, context);
        AppsFlyerLib.getInstance().setDebugLog(true);

        for (Pair<String, JSONObject> event : pendingEvents) {
            final String eventName = event.first;
            final JSONObject eventData = event.second;

            // If conversion fails, eventValues stays null and the event is still sent, with no
            // parameters.
            Map<String, Object> eventValues = null;
            try {
                eventValues = TTPUtils.jsonKeyValueToMap(eventData);
            } catch (JSONException e) {
                Log.e("TTPPendingEventsWorker",
                        "failed to jsonKeyValueToMap: " + eventName + ", error: " + e.getMessage());
            }

            Log.d("TTPPendingEventsWorker",
                    "log event sent, event name: " + eventName + " param: " +
                            ((eventValues != null) ? eventValues.toString() : "none"));

            // Each event gets its own listener, but all of them share the one completer.
            PendingEventRequestListener listener = new PendingEventRequestListener(this, eventName, completer);

            AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), eventName, eventValues, listener);
        }

        // CallbackToFutureAdapter uses this string only as a label describing the future.
        return "TTPPendingEventsWorker async operations";
    }

    @Override
    @NonNull
    public ListenableFuture<Result> startWork() {
        Log.d("TTPPendingEventsWorker", "startWork::");

        // processPendingEvents runs synchronously on this thread inside getFuture. The events are
        // sent before the future is returned.
        return CallbackToFutureAdapter.getFuture(this::processPendingEvents);
    }
}
