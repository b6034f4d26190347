/*
 * Wraps one SharedPreferences file with typed getters and setters. When no preferences are
 * available, getters return the given default, null or an empty set, and setters return false.
 * Each write goes through apply, which updates the in-memory values at once and writes to disk in
 * the background. A true result therefore means the change was queued, not that it reached disk.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class TTPLocalStorage {


    final SharedPreferences mPrefs;

    public TTPLocalStorage(Activity activity) {
        // Uses a preferences file named after the app's package.
        this(activity, activity.getPackageName());
    }

    public TTPLocalStorage(Activity activity, String name) {
        mPrefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Opens a different file from the one-argument constructor: the package name followed by
     * ".v2.playerprefs".
     */
    public static TTPLocalStorage getUnityPlayerPrefs(Activity activity) {
        return new TTPLocalStorage(activity, activity.getPackageName() + ".v2.playerprefs");
    }

    /**
     * Removing a key that is absent still returns true.
     */
    public boolean delete(String key) {
        if (mPrefs == null)
            return false;

        mPrefs.edit().remove(key).apply();
        return true;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (mPrefs == null)
            return defaultValue;

        return mPrefs.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        if (mPrefs == null)
            return defaultValue;

        return mPrefs.getFloat(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        if (mPrefs == null)
            return defaultValue;

        return mPrefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        if (mPrefs == null)
            return defaultValue;

        return mPrefs.getLong(key, defaultValue);
    }

    public String getString(String key) {
        if (mPrefs == null)
            return null;

        return mPrefs.getString(key, null);
    }

    /**
     * The caller must not modify the set that SharedPreferences returns; copy it before changing
     * it.
     */
    public Set<String> getStringSet(String key) {
        if (mPrefs == null)
            return new HashSet<>();

        return mPrefs.getStringSet(key, new HashSet<String>());
    }

    public boolean hasKey(String key) {
        if (mPrefs == null)
            return false;

        // True even when the stored value has a different type than the caller expects.
        return mPrefs.contains(key);
    }

    public boolean setBoolean(String key, boolean value) {
        if (mPrefs == null)
            return false;

        mPrefs.edit().putBoolean(key, value).apply();
        return true;
    }

    public boolean setFloat(String key, float value) {
        if (mPrefs == null)
            return false;

        mPrefs.edit().putFloat(key, value).apply();
        return true;
    }

    public boolean setInt(String key, int value) {
        if (mPrefs == null)
            return false;

        mPrefs.edit().putInt(key, value).apply();
        return true;
    }

    public boolean setLong(String key, long value) {
        if (mPrefs == null)
            return false;

        mPrefs.edit().putLong(key, value).apply();
        return true;
    }

    /**
     * Passing null removes the key, because SharedPreferences treats a null string like remove.
     */
    public boolean setString(String key, String value) {
        if (mPrefs == null)
            return false;

        mPrefs.edit().putString(key, value).apply();
        return true;
    }

    public boolean setStringSet(String key, Set<String> value) {
        if (mPrefs == null)
            return false;

        mPrefs.edit().putStringSet(key, value).apply();
        return true;
    }
}
