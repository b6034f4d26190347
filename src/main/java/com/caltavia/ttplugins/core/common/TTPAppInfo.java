package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The game's activity and the facts about the app that the modules read from it.
 */
public class TTPAppInfo {

    private static final String TAG = "TTPAppInfo";
    private static final String NOT_AVAILABLE = "NA";

    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The package name.
     */
    public String getAppId() {
        return mActivity.getPackageName();
    }

    /**
     * The version name of the app, or null when it cannot be read.
     */
    public String getAppVer() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log.e(TAG, "getAppVer:: failed to read the version name - " + e.getMessage());
            return null;
        }
    }

    /**
     * Absolute path of the app's cache directory, without a trailing "/".
     */
    public String getCacheDir() {
        String path = mActivity.getCacheDir().getAbsolutePath();
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public String getTTPBuildId() {
        return NOT_AVAILABLE;
    }

    public String getTTPUnityVersion() {
        return NOT_AVAILABLE;
    }
}
