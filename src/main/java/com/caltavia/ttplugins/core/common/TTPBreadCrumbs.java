/*
 * Static facade: each call always writes to logcat first and then, if a CrashTool has been set
 * through initCrashTool, hands the same data to it. Calls made while no tool is set are not
 * buffered, so nothing from before initCrashTool ever reaches the tool later.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.CrashTool;

/**
 * Breadcrumbs, custom keys and non-fatal exceptions for the crash tool. Until a crash tool is
 * given they are only logged.
 */
public final class TTPBreadCrumbs {

    private static final String TAG = "TTPBreadCrumbs";

    /**
     * Key names for setCustomKey; this class does not use them itself.
     */
    public static final String TTP_SESSION = "ttpSession";
    public static final String JURISDICTION = "jurisdiction";
    public static final String CONSENT_STATE = "consentState";
    public static final String CONSENT_NEEDED = "consentNeeded";
    public static final String BANNERS_STATE = "bannersState";
    public static final String IS_NEW_USER = "isNewUser";

    /**
     * volatile so a tool set on one thread is seen by callers on other threads; null means
     * log-only, and initCrashTool(null) returns to that mode.
     */
    private static volatile CrashTool sCrashTool;

    private TTPBreadCrumbs() {}

    public static void initCrashTool(CrashTool crashTool) {
        sCrashTool = crashTool;
    }

    public static void writeBreadCrumb(String breadCrumb) {
        Log.d(TAG, "breadcrumb: " + breadCrumb);
        // Read once into a local so a concurrent initCrashTool between the null check and the call
        // cannot turn it into a null dereference; the other two methods do the same.
        CrashTool crashTool = sCrashTool;
        if (crashTool != null) {
            crashTool.addBreadCrumb(breadCrumb);
        }
    }

    public static void setCustomKey(String key, Object value) {
        Log.d(TAG, "custom key: " + key + " = " + value);
        CrashTool crashTool = sCrashTool;
        if (crashTool != null) {
            crashTool.setCustomKey(key, value);
        }
    }

    public static void reportNonFatalException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
        CrashTool crashTool = sCrashTool;
        if (crashTool != null) {
            crashTool.sendNonFatalException(throwable);
        }
    }
}
