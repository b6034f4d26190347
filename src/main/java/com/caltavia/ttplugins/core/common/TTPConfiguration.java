package com.caltavia.ttplugins.core.common;

import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's configuration. Each section is a file that the game ships in its assets,
 * "ttp/configurations/<section>.json"; a section is read once and kept.
 */
public class TTPConfiguration {

    private static final String TAG = "TTPConfiguration";
    private static final String CONFIGURATIONS_ASSET_DIR = "ttp/configurations/";

    private final TTPAppInfo mAppInfo;
    private final TTPFileUtils mFileUtils = new TTPFileUtils();
    private final Map<String, JSONObject> mSections = new HashMap<>();

    public TTPConfiguration(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    /**
     * The JSON of one section, or null when the game does not ship it.
     */
    public JSONObject getConfiguration(String key) {
        synchronized (mSections) {
            if (mSections.containsKey(key)) {
                return mSections.get(key);
            }
            JSONObject section = mFileUtils.getConfiguration(CONFIGURATIONS_ASSET_DIR + key + ".json", mAppInfo);
            if (section == null) {
                Log.w(TAG, "getConfiguration:: no configuration for " + key);
            }
            mSections.put(key, section);
            return section;
        }
    }

    public boolean isTestMode() {
        return false;
    }
}
