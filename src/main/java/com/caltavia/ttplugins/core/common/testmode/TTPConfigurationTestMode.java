/*
 * Supplies configuration sections in test mode, preferring a JSON file read once from the app's
 * cache directory over the parent's lookup. The constructor reads and parses the file into a
 * field, and getConfiguration checks that parsed object per key. It delegates to the superclass
 * only when the object is missing or lacks the key.
 */
package com.caltavia.ttplugins.core.common.testmode;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPConfigurationTestMode extends TTPConfiguration {

    private static final String TAG = "TTPConfigurationTestMode";

    /**
     * Null when the file was absent or could not be parsed, so every lookup falls through to
     * super.
     */
    private JSONObject mCachedConfiguration;

    public TTPConfigurationTestMode(TTPAppInfo appInfo) {
        super(appInfo);

        // The file is read only here, so edits to it after construction are not seen by this
        // instance.
        String configFilePath = appInfo.getCacheDir() + "/ttp/configurations/configuration.json";
        TTPFileUtils fileUtils = new TTPFileUtils();
        String cachedDefaultConfigurationString = fileUtils.getStringFromFile(configFilePath);

        if (cachedDefaultConfigurationString != null) {
            Log.d(TAG, "found cached configuration - \n" + cachedDefaultConfigurationString);
            try {
                mCachedConfiguration = new JSONObject(cachedDefaultConfigurationString);
            } catch (JSONException e) {
                // A malformed file is only logged, and the field stays null.
                Log.e(TAG, "failed to parse cached configuration");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isTestMode() {
        return true;
    }

    @Override
    public JSONObject getConfiguration(String key) {
        // A present key shadows the parent even when its value is not a JSON object. A string or
        // array value yields an empty JSONObject, not the local section.
        if (mCachedConfiguration != null && mCachedConfiguration.has(key))
            return mCachedConfiguration.optJSONObject(key) != null ? mCachedConfiguration.optJSONObject(key) :
                    new JSONObject();

        Log.w(TAG, "did not find configuration in cache. Will attempt to use local configuration.");
        return super.getConfiguration(key);
    }
}
