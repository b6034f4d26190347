package com.caltavia.ttplugins;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Starts WorkManager for a test's app, as the app's merged manifest would. WorkManager keeps its
 * instance in statics that outlive a test's app: the one an earlier test made (bound to that
 * app's context and database) is dropped first.
 */
public final class TestWorkManager {

    private TestWorkManager() {
    }

    /** Workers run on executor; WorkManager's own tasks on a background thread. */
    public static WorkManager start(Context context, Executor executor) {
        try {
            WorkManagerImpl.setDelegate(null);
            Field last = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            last.setAccessible(true);
            last.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder()
                .setExecutor(executor).setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        return WorkManager.getInstance(context);
    }
}
