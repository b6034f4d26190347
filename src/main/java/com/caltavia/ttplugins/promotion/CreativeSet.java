/*
 * Holds one creative variant of an ad unit: the zip of resources to fetch, the file names it must
 * contain, and a priority map. parseFromJson reads these from the JSON and decides existsOnDisk
 * from the JSON flag or from the unit's md5.txt hash list. download then fetches and unzips the
 * zip into the ad unit's cache directory and appends the url's hash to md5.txt, so later parses
 * see the set as present. toJson writes selected and existsOnDisk back into the parsed JSON.
 */
package com.caltavia.ttplugins.promotion;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPEnums;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.ZipDecompress;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreativeSet {
    public JSONObject json;
    /**
     * Resource paths from the resources object, taken from every value except the crc32 entry.
     * AdUnit.verifyCreativesOnDisk checks their base names.
     */
    public ArrayList resourceFiles;
    public String resourcesUrl;
    public boolean selected;
    /**
     * True once the zip is known to be unpacked. It is set by download, by a matching hash in
     * md5.txt, or copied from the JSON flag, and it is cleared by AdUnit.verifyCreativesOnDisk.
     */
    public boolean existsOnDisk;
    /**
     * Maps integer keys to integer priorities from the priorities object; for example {"2": 5}
     * stores 2 -> 5.
     */
    public HashMap priorities;
    public TTPAppInfo appInfo;
    public TTPHttpConnectorFactory connectorFactory;
    public TTPFileUtils fileUtils;

    public CreativeSet() {}

    /**
     * connectorFactory is looked up once here; download uses it to create a new connector on each
     * call.
     */
    public CreativeSet(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap) {
        this.appInfo = appInfo;
        this.resourceFiles = new ArrayList();
        this.fileUtils = new TTPFileUtils();
        this.selected = false;
        this.priorities = new HashMap();
        this.connectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
    }

    /**
     * Returns ALREADY_EXISTS with no I/O when existsOnDisk is set. Otherwise it creates the unit
     * directory, downloads resourcesUrl into it, unzips, deletes the zip whether or not unzip
     * succeeds, and records the url hash. Every failure path returns FAILED and leaves
     * existsOnDisk as it was.
     */
    public final TTPEnums.DownloadStatus download(String adUnitName) {
        Log.e("CreativeSet", "robin: startDownload adUnitName: " + adUnitName + " mExistsOnDisk: " + this.existsOnDisk + " this:" + this);
        if (this.existsOnDisk) {
            return TTPEnums.DownloadStatus.ALREADY_EXISTS;
        }
        String adUnitDir = this.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitName;
        // Rejects an adUnitName such as "../x" that would put files outside the adUnits directory.
        if (!isInsideDir(this.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits", adUnitDir)) {
            Log.e("CreativeSet", "invalid adUnit name for download - " + adUnitName);
            return TTPEnums.DownloadStatus.FAILED;
        }
        this.fileUtils.makeDir(adUnitDir);
        String path = this.resourcesUrl;
        HttpConnector connector = this.connectorFactory.createHttpConnector();
        if (path == null) {
            Log.e("CreativeSet", "internal error - got to download process although there is no link to resources zip. adUnitId - " + adUnitName);
            Log.e("CreativeSet", "robin: startDownload 3 adUnitName: " + adUnitName + " mExistsOnDisk: " + this.existsOnDisk);
            return TTPEnums.DownloadStatus.FAILED;
        }
        // the local zip name is taken from the url without its query
        if (path.contains("?")) {
            // ".../pack.zip?v=2" becomes ".../pack.zip".
            path = path.substring(0, path.indexOf('?'));
        }
        // The connector gets the full url, query included; only the local zip name below uses the
        // stripped path.
        if (!connector.startDownload(this.resourcesUrl, adUnitDir)) {
            Log.e("CreativeSet", "failed to download zip file for adUnit - " + adUnitName);
            Log.e("CreativeSet", "robin: startDownload 1 adUnitName: " + adUnitName + " mExistsOnDisk: " + this.existsOnDisk);
            return TTPEnums.DownloadStatus.FAILED;
        }
        // The zip is looked for under the last path segment, so a url ending in /pack.zip gives
        // adUnitDir/pack.zip.
        String zipPath = adUnitDir + "/" + path.substring(path.lastIndexOf('/') + 1);
        ZipDecompress zipDecompress = new ZipDecompress(zipPath, adUnitDir);
        if (!zipDecompress.unzip()) {
            Log.e("CreativeSet", "failed to create resources for adUnit - " + adUnitName + " - from zip file.");
            this.fileUtils.removeFile(zipPath);
            Log.e("CreativeSet", "robin: startDownload 2 adUnitName: " + adUnitName + " mExistsOnDisk: " + this.existsOnDisk);
            return TTPEnums.DownloadStatus.FAILED;
        }
        this.fileUtils.removeFile(zipPath);
        // Example: an existing "h1" plus a new hash h2 becomes "h1,h2". A missing or empty file is
        // written with the new hash alone.
        String savedHashes = null;
        String md5FilePath = adUnitDir + "/md5.txt";
        if (this.fileUtils.isFileExist(md5FilePath)) {
            savedHashes = this.fileUtils.getStringFromFile(md5FilePath);
        }
        // md5.txt keeps a comma separated list of the downloaded resource urls' hashes
        if (savedHashes == null || savedHashes.isEmpty()) {
            this.fileUtils.saveStringToFile(md5FilePath, TTPUtils.md5(this.resourcesUrl));
        } else {
            this.fileUtils.saveStringToFile(md5FilePath, savedHashes + "," + TTPUtils.md5(this.resourcesUrl));
        }
        this.existsOnDisk = true;
        Log.e("CreativeSet", "robin: startDownload 4 adUnitName: " + adUnitName + " mExistsOnDisk: " + this.existsOnDisk);
        return TTPEnums.DownloadStatus.SUCCEEDED;
    }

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
     * savedHashes holds the md5.txt contents. Returns false when priorities are missing, a priority
     * key or value is not an integer, or resources yield no file names.
     */
    public final boolean parseFromJson(JSONObject creativeSetJson, String savedHashes) {
        // Clearing first lets one instance be reparsed without keeping old files or priorities.
        // this.json is the caller's object, not a copy, so toJson later writes into it.
        try {
            this.resourceFiles.clear();
            this.priorities.clear();
            this.json = creativeSetJson;
            this.resourcesUrl = creativeSetJson.optString("compressedResources");
            // optString returns an empty string for a missing key, so checking for empty is
            // enough.
            if (this.resourcesUrl.isEmpty()) {
                Log.e("CreativeSet", "creative set does not contain a link to resources zip. will ignore it.");
                return false;
            }
            JSONObject prioritiesJson = this.json.optJSONObject("priorities");
            String prioritiesError = "could not parse priorities object in creative set json. will not display this creative set.";
            if (prioritiesJson == null) {
                Log.e("CreativeSet", prioritiesError);
                return false;
            }
            Iterator keys = prioritiesJson.keys();
            while (keys.hasNext()) {
                try {
                    String key = (String) keys.next();
                    // getInt accepts numeric strings, so {"1": "3"} parses. A non-numeric value
                    // throws JSONException and a non-numeric key throws NumberFormatException;
                    // either one fails the set.
                    Integer priority = Integer.valueOf(prioritiesJson.getInt(key));
                    this.priorities.put(Integer.valueOf(key), priority);
                } catch (JSONException e) {
                    Log.e("CreativeSet", prioritiesError + " Exception - " + e.getMessage());
                    return false;
                } catch (NumberFormatException e) {
                    Log.e("CreativeSet", prioritiesError + " Exception - " + e.getMessage());
                    return false;
                }
            }
            // Starts from the JSON flag, which toJson writes back, so a round-tripped set keeps
            // its state. The md5 check below can only raise it to true.
            this.existsOnDisk = this.json.optBoolean("existsOnDisk", false);
            this.json.optString("mediaType");
            JSONObject resourcesJson = this.json.optJSONObject("resources");
            if (resourcesJson != null) {
                Iterator resourceKeys = resourcesJson.keys();
                while (resourceKeys.hasNext()) {
                    String key = (String) resourceKeys.next();
                    if (!key.equals("crc32")) {
                        String fileName = resourcesJson.getString(key);
                        if (fileName != null && !fileName.isEmpty()) {
                            this.resourceFiles.add(resourcesJson.getString(key));
                        }
                    }
                }
            }
            if (this.resourceFiles.size() == 0) {
                Log.e("CreativeSet", "creative set does not contain any resources. will not download.");
                return false;
            }
        } catch (JSONException e) {
            Log.e("CreativeSet", "failed to read CreativeSet from json object, exception: " + e.getMessage());
        }
        // contains is a substring test on the comma-joined hash list, so the hash can sit anywhere
        // in it.
        if (savedHashes != null && savedHashes.contains(TTPUtils.md5(this.resourcesUrl))) {
            this.existsOnDisk = true;
        }
        return true;
    }

    /**
     * Returns the same object parseFromJson stored, updated in place; the result is null only if
     * put throws.
     */
    public final JSONObject toJson() {
        Log.e("CreativeSet", "robin: toJson mSelected: " + this.selected + " mExistsOnDisk: " + this.existsOnDisk + " this: " + this);
        try {
            this.json.put("selected", this.selected);
            this.json.put("existsOnDisk", this.existsOnDisk);
            return this.json;
        } catch (JSONException e) {
            Log.e("CreativeSet", "failed to build json object, exception: " + e.getMessage());
            return null;
        }
    }
}
