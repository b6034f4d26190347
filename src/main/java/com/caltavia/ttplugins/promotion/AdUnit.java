/*
 * Models one promoted app entry read from content.json and decides whether it may be shown.
 * parseFromJson fills the fields, reloads the impression and click counts kept per adUnitId in
 * SharedPreferences, and builds a CreativeSet for each creative-set entry. logClick and
 * logImpression raise those counts and write them back, and canShow compares them with the caps.
 * toJson writes the current state back into a copy of the parsed JSON, and verifyCreativesOnDisk
 * checks a set's resource files under the ad unit's cache directory. parseFromJson must run first,
 * since toJson and the counters depend on json and adUnitId.
 */
package com.caltavia.ttplugins.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.Elephant;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdUnit {
    /**
     * Clicks recorded so far. It is restored from the "clicks" preference and compared with
     * maxClicks in canShow.
     */
    public int clickCount;
    public HashSet<CreativeSet> creativeSets;
    /**
     * Set by parseFromJson when elephant reports bundleId as a local app. While true, canShow
     * refuses unless showEvenIfInstalled is set.
     */
    public boolean installed;
    public int maxImpressions;
    public int minOS;
    public boolean selected;
    public boolean showEvenIfInstalled;
    public boolean showOnPurchasedApp;
    public String url;
    public String bundleId;
    public String adUnitId;
    public String adType;
    public int priority;
    public int impressionCount;
    public JSONObject json;
    public int maxClicks;
    /**
     * Parsed from the switchPriorities array. It is empty when the array is absent or when any
     * element is not an integer.
     */
    public int[] switchPriorities;
    public TTPAppInfo appInfo;
    public TTPFileUtils fileUtils;
    private static final String TAG =  "AdUnit";
    public Elephant elephant;
    public TTPServiceManager.ServiceMap serviceMap;

    /**
     * Leaves creativeSets, appInfo and fileUtils null, so parseFromJson and the counters need the
     * two-argument constructor.
     */
    public AdUnit() {}

    public AdUnit(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap) {
        this.appInfo = appInfo;
        this.creativeSets = new HashSet<>();
        this.fileUtils = new TTPFileUtils();
        this.serviceMap = serviceMap;
        // elephant is checked for null before parseFromJson uses it.
        this.elephant = serviceMap.getService(Elephant.class);
    }

    /**
     * Raises the click count and saves it to the per-unit preferences file "adUnitGatheredData" +
     * adUnitId. loadStoredCounts reads the same file, so counts carry over across parses. apply
     * writes asynchronously.
     */
    public final void logClick() {
        this.clickCount++;
        Log.v(TAG, "AdUnitId - " + this.adUnitId + " -- Logged click. Total clicks - " + this.clickCount + ", Max clicks - " + this.maxClicks);
        Activity activity = this.appInfo.getActivity();
        SharedPreferences.Editor edit = activity.getSharedPreferences("adUnitGatheredData" + this.adUnitId, Context.MODE_PRIVATE).edit();
        edit.putInt("clicks", this.clickCount);
        edit.apply();
    }

    /**
     * optString returns an empty string for a missing key, so the unit is rejected only when both
     * bundleId and url are absent or empty. The two flags default to false and true.
     */
    public final boolean readTargeting(JSONObject adUnitJson) {
        this.showEvenIfInstalled = adUnitJson.optBoolean("showEvenIfInstalled", false);
        this.showOnPurchasedApp = adUnitJson.optBoolean("showOnPurchasedApp", true);
        this.bundleId = adUnitJson.optString("bundleId");
        this.url = adUnitJson.optString("url");
        if ((this.bundleId == null || this.bundleId.isEmpty()) && ((this.url == null || this.url.isEmpty()))) {
            Log.e(TAG, "content.json do not contain the mandatory key: bundleId or url");
            return false;
        }
        return true;
    }

    /**
     * Missing keys read as 0, so a new adUnitId starts with no impressions or clicks. adUnitId
     * must be set first because it names the preferences file.
     */
    public final void loadStoredCounts() {
        Activity activity = this.appInfo.getActivity();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("adUnitGatheredData" + this.adUnitId, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            this.impressionCount = sharedPreferences.getInt("impressions", 0);
            this.clickCount = sharedPreferences.getInt("clicks", 0);
        }
    }

    /**
     * Overwrites fields in the JSON copy kept by parseFromJson and returns that same object, so
     * repeated calls change one instance. Creative sets whose own toJson returns null are left
     * out, and a JSONException yields null.
     */
    public final JSONObject toJson() {
        try {
            this.json.put("adUnitId", this.adUnitId);
            this.json.put("type", this.adType);
            this.json.put("bundleId", this.bundleId != null ? this.bundleId : JSONObject.NULL);
            this.json.put("url", this.url != null ? this.url : JSONObject.NULL);
            this.json.put("priority", this.priority);
            this.json.put("minOS", this.minOS);
            this.json.put("maxImpressions", this.maxImpressions);
            this.json.put("maxClicks", this.maxClicks);
            this.json.put("selected", this.selected);
            this.json.put("showEvenIfInstalled", this.showEvenIfInstalled);
            this.json.put("showOnPurchasedApp", this.showOnPurchasedApp);
            this.json.put("installed", this.installed);
            JSONArray creativeSetsJson = new JSONArray();
            for (CreativeSet creativeSet : this.creativeSets) {
                JSONObject creativeSetJson = creativeSet.toJson();
                if (creativeSetJson != null) {
                    creativeSetsJson.put(creativeSetJson);
                }
            }
            this.json.put("creativeSets", creativeSetsJson);
            return this.json;
        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return null;
        }
    }

    @Override
    public final String toString() {
        return this.adUnitId + ", selected - " + this.selected + ", type - " + this.adType;
    }

    /**
     * Example: 999 of 1000 clicks with 1000 of 1000 impressions gives false, since impressions
     * have reached the cap. With 10 impressions, installed true and showEvenIfInstalled false
     * still gives false.
     */
    public final boolean canShow() {
        boolean underCaps = this.clickCount < this.maxClicks && this.impressionCount < this.maxImpressions && (!this.installed || this.showEvenIfInstalled);
        // never promote the running app itself
        if (this.bundleId == null || !this.bundleId.equals(this.appInfo.getAppId())) {
            return underCaps;
        }
        return false;
    }

    /**
     * Works like logClick, but for the "impressions" key.
     */
    public final void logImpression() {
        this.impressionCount++;
        Log.v(TAG, "AdUnitId - " + this.adUnitId + " -- Logged impression. Total impressions - " + this.impressionCount + ", Max impressions - " + this.maxImpressions);
        Activity activity = this.appInfo.getActivity();
        SharedPreferences.Editor edit = activity.getSharedPreferences("adUnitGatheredData" + this.adUnitId, Context.MODE_PRIVATE).edit();
        edit.putInt("impressions", this.impressionCount);
        edit.apply();
    }

    /**
     * Reparsing reuses this instance: creative sets are cleared first. When the method returns
     * false, the fields stay as they were set up to the check that failed.
     */
    public final boolean parseFromJson(JSONObject adUnitJson) {
        try {
            this.creativeSets.clear();

            // Copying through toString gives toJson its own object, so its puts leave adUnitJson
            // untouched.
            this.json = new JSONObject(adUnitJson.toString());
            this.adUnitId = adUnitJson.optString("adUnitId");
            if (this.adUnitId == null || this.adUnitId.isEmpty()) {
                Log.e(TAG, "content.json do not contain the mandatory key: adUnitId");
                return false;
            }
            String adUnitsDir = this.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits";
            // Rejects ids that resolve outside the adUnits directory. For example, "a" maps to
            // adUnits/a and passes, while ".." becomes promoPage after canonicalisation and fails
            // the prefix test.
            if (!isInsideDir(adUnitsDir, adUnitsDir + "/" + this.adUnitId)) {
                Log.e(TAG, "content.json contains an invalid adUnitId: " + this.adUnitId);
                return false;
            }
            // Runs only once adUnitId is known and validated, because the preferences file name is
            // built from it.
            loadStoredCounts();


            this.adType = adUnitJson.optString("type");
            if (this.adType == null || this.adType.isEmpty()) {
                Log.e(TAG, "content.json do not contain the mandatory key: type");
                return false;
            }
            // When keys are missing the defaults are priority 1, minOS 15, and caps of 1000
            // impressions and 1000 clicks.
            this.priority = adUnitJson.optInt("priority", 1);
            this.minOS = adUnitJson.optInt("minOS", 15);
            this.maxImpressions = adUnitJson.optInt("maxImpressions", 1000);
            this.maxClicks = adUnitJson.optInt("maxClicks", 1000);
            if (!readTargeting(adUnitJson)) {
                return false;
            }

            JSONArray switchPrioritiesJson = adUnitJson.optJSONArray("switchPriorities");
            if (switchPrioritiesJson != null) {
                // Example: [1, 3] gives {1, 3}. For [1, "x"], getInt throws on "x", so the method
                // logs and falls back to an empty array instead of keeping the partial result.
                this.switchPriorities = new int[switchPrioritiesJson.length()];
                for (int i = 0; i < switchPrioritiesJson.length(); i++) {
                    try {
                        this.switchPriorities[i] = switchPrioritiesJson.getInt(i);
                    } catch (JSONException unused) {
                        Log.e(TAG, "failed to parse prioritySwitch object for adUnit - " + this.adUnitId + ". will always be on priority 1.");
                        this.switchPriorities = new int[0];
                        break;
                    }
                }
            } else {
                this.switchPriorities = new int[0];
            }
            JSONArray creativeSetsJson = adUnitJson.optJSONArray("creativeSets");
            // A missing or empty creativeSets array fails the whole unit. Sets that fail their own
            // parse are only skipped, so the unit can still succeed with none of them added.
            if (creativeSetsJson == null || creativeSetsJson.length() == 0) {
                Log.w(TAG, "adUnit with id - " + this.adUnitId + " did not contain any creative sets.");
                return false;
            }
            // md5.txt holds the hashes of resource urls already downloaded for this unit. Each
            // CreativeSet marks itself as on disk when its url's hash appears there.
            String savedHashes = this.fileUtils.getStringFromFile(this.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + this.adUnitId + "/md5.txt");
            for (int i = 0; i < creativeSetsJson.length(); i++) {
                CreativeSet creativeSet = new CreativeSet(this.appInfo, serviceMap);
                if (creativeSet.parseFromJson(creativeSetsJson.getJSONObject(i), savedHashes)) {
                    this.creativeSets.add(creativeSet);
                }
            }
            // installed is recomputed on every parse, so a later parse clears it once elephant no
            // longer reports the app as local.
            if (bundleId != null && elephant != null && elephant.isLocalApp(bundleId)) {
                this.installed = true;
            }

            else {
                this.installed = false;
            }


            return true;
        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the prefix test.
     * Appending the separator makes a sibling such as adUnitsX fail, and the base itself does not
     * count as inside. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String base, String child) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String childPath = new File(child).getCanonicalPath();
            return childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the first set in iteration order that is flagged existsOnDisk gets checked. The method
     * returns true if each of that set's resource file names exists directly in the unit
     * directory; otherwise it clears that set's flag and returns false. HashSet order is
     * unspecified, and with no flagged set the result is false.
     */
    public final boolean verifyCreativesOnDisk() {
        for (CreativeSet creativeSet : this.creativeSets) {
            if (creativeSet.existsOnDisk) {
                if (!creativeSet.resourceFiles.isEmpty()) {
                    String adUnitDir = creativeSet.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + this.adUnitId;
                    Iterator it = creativeSet.resourceFiles.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            String resourceFile = (String) it.next();
                            // "img/a/bg.png" is looked up as <adUnitDir>/bg.png.
                            String filePath = adUnitDir + "/" + resourceFile.substring(resourceFile.lastIndexOf('/') + 1);
                            Log.e("CreativeSet", "robin: verifyOnDisk 1.5 adUnitName: " + this.adUnitId + " str: " + filePath);
                            if (!creativeSet.fileUtils.isFileExist(filePath)) {
                                Log.e("CreativeSet", "robin: verifyOnDisk 2 adUnitName: " + this.adUnitId + " mExistsOnDisk: false str: " + filePath);
                                creativeSet.existsOnDisk = false;
                                return false;
                            }
                        } else {
                            return true;
                        }
                    }
                } else {
                    Log.e("CreativeSet", "robin: verifyOnDisk adUnitName: " + this.adUnitId + " mExistsOnDisk: false ");
                    creativeSet.existsOnDisk = false;
                    return false;
                }
            }
        }
        return false;
    }
}
