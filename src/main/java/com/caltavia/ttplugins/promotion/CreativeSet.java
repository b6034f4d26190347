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

/**
 * One downloadable creative: a resources zip url, integer-keyed priorities and resource file
 * names. existsOnDisk means the zip was already unpacked into the unit's cache dir.
 */
public final class CreativeSet {
    public JSONObject json;
    public ArrayList resourceFiles;
    public String resourcesUrl;
    public boolean selected;
    public boolean existsOnDisk;
    public HashMap priorities;
    public TTPAppInfo appInfo;
    public TTPHttpConnectorFactory connectorFactory;
    public TTPFileUtils fileUtils;

    /**
     * Leaves every collection and helper null; parsing and downloading need the two-argument
     * constructor.
     */
    public CreativeSet() {}

    public CreativeSet(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap) {
        this.appInfo = appInfo;
        this.resourceFiles = new ArrayList();
        this.fileUtils = new TTPFileUtils();
        this.selected = false;
        this.priorities = new HashMap();
        this.connectorFactory = (TTPHttpConnectorFactory) serviceMap.getService(TTPHttpConnectorFactory.class);
    }

    /**
     * Downloads the zip into <cache>/ttpsdk/promoPage/adUnits/<adUnitName>, unpacks it there,
     * deletes the zip and records the url's md5 in md5.txt. Returns ALREADY_EXISTS without any I/O
     * when existsOnDisk is set.
     */
    public final TTPEnums.DownloadStatus download(String adUnitName) {
        String str = "robin: startDownload adUnitName: ";
        String sb = str + adUnitName + " mExistsOnDisk: " + this.existsOnDisk + " this:" + this;
        Log.e("CreativeSet", sb);
        if (this.existsOnDisk) {
            return TTPEnums.DownloadStatus.ALREADY_EXISTS;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(this.appInfo.getCacheDir());
        sb2.append("/ttpsdk/promoPage/adUnits/");
        sb2.append(adUnitName);
        String sb3 = sb2.toString();
        // Checked before makeDir, so a rejected name never creates a directory.
        if (!isInsideDir(this.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits", sb3)) {
            Log.e("CreativeSet", "invalid adUnit name for download - " + adUnitName);
            return TTPEnums.DownloadStatus.FAILED;
        }
        TTPFileUtils tTPFileUtils = this.fileUtils;
        tTPFileUtils.makeDir(sb3);
        String path = this.resourcesUrl;
        HttpConnector createHttpConnector = this.connectorFactory.createHttpConnector();
        if (path == null) {
            String str2 = "CreativeSet";
            StringBuilder sb5 = new StringBuilder();
            sb5.append("internal error - got to download process although there is no link to resources zip. adUnitId - ");
            sb5.append(adUnitName);
            Log.e(str2, sb5.toString());
            String str3 = "CreativeSet";
            StringBuilder sb6 = new StringBuilder();
            sb6.append("robin: startDownload 3 adUnitName: ");
            sb6.append(adUnitName);
            sb6.append(" mExistsOnDisk: ");
            sb6.append(this.existsOnDisk);
            Log.e(str3, sb6.toString());
            return TTPEnums.DownloadStatus.FAILED;
        }
        String str5 = "/";
        // the local zip name is taken from the url without its query
        if (path.contains("?")) {
            // 63 is '?', so ".../pack.zip?v=2" becomes ".../pack.zip".
            path = path.substring(0, path.indexOf(63));
        }
        // The full url, query included, is requested; only the local file name drops the query.
        if (!createHttpConnector.startDownload(this.resourcesUrl, sb3)) {
            String str3 = "CreativeSet";
            StringBuilder sb7 = new StringBuilder();
            sb7.append("failed to download zip file for adUnit - ");
            sb7.append(adUnitName);
            Log.e(str3, sb7.toString());
            String str4 = "CreativeSet";
            StringBuilder sb8 = new StringBuilder();
            sb8.append("robin: startDownload 1 adUnitName: ");
            sb8.append(adUnitName);
            sb8.append(" mExistsOnDisk: ");
            sb8.append(this.existsOnDisk);
            Log.e(str4, sb8.toString());
            return TTPEnums.DownloadStatus.FAILED;
        }
        StringBuilder sb9 = new StringBuilder();
        sb9.append(sb3);
        sb9.append(str5);
        // The zip is looked for at <dir>/<last url segment>, e.g. <dir>/pack.zip.
        sb9.append(path.substring(path.lastIndexOf(47) + 1));
        String sb10 = sb9.toString();
        ZipDecompress zipDecompress = new ZipDecompress(sb10, sb3);
        if (!zipDecompress.unzip()) {
            String str6 = "CreativeSet";
            StringBuilder sb11 = new StringBuilder();
            sb11.append("failed to create resources for adUnit - ");
            sb11.append(adUnitName);
            sb11.append(" - from zip file.");
            Log.e(str6, sb11.toString());
            // A failed unzip still deletes the zip. existsOnDisk stays false, so a later call
            // downloads again.
            this.fileUtils.removeFile(sb10);
            String str7 = "CreativeSet";
            StringBuilder sb12 = new StringBuilder();
            sb12.append("robin: startDownload 2 adUnitName: ");
            sb12.append(adUnitName);
            sb12.append(" mExistsOnDisk: ");
            sb12.append(this.existsOnDisk);
            Log.e(str7, sb12.toString());
            return TTPEnums.DownloadStatus.FAILED;
        }
        this.fileUtils.removeFile(sb10);
        String stringFromFile = null;
        StringBuilder sb13 = new StringBuilder();
        sb13.append(sb3);
        sb13.append("/md5.txt");
        String sb14 = sb13.toString();
        if (this.fileUtils.isFileExist(sb14)) {
            stringFromFile = this.fileUtils.getStringFromFile(sb14);
        }
        // md5.txt keeps a comma separated list of the downloaded resource urls' hashes
        if (stringFromFile == null || stringFromFile.isEmpty()) {
            // A first hash is written alone; later ones are appended, e.g. "h1" then "h1,h2".
            this.fileUtils.saveStringToFile(sb14, TTPUtils.md5(this.resourcesUrl));
        } else {
            StringBuilder sb15 = new StringBuilder();
            sb15.append(stringFromFile);
            sb15.append(",");
            sb15.append(TTPUtils.md5(this.resourcesUrl));
            this.fileUtils.saveStringToFile(sb14, sb15.toString());
        }
        // Set only after the unzip and the md5.txt update.
        this.existsOnDisk = true;
        String str8 = "CreativeSet";
        StringBuilder sb16 = new StringBuilder();
        sb16.append("robin: startDownload 4 adUnitName: ");
        sb16.append(adUnitName);
        sb16.append(" mExistsOnDisk: ");
        sb16.append(this.existsOnDisk);
        Log.e(str8, sb16.toString());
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
     * str holds the md5.txt contents. Returns false when priorities are missing, a priority key or
     * value is not an integer, or resources yield no file names.
     */
    public final boolean parseFromJson(JSONObject jSONObject, String str) {
        try {
            this.resourceFiles.clear();
            this.priorities.clear();
            // Kept by reference, so toJson writes into the caller's object.
            this.json = jSONObject;
            this.resourcesUrl = jSONObject.optString("compressedResources");
            String obj = "creative set does not contain a link to resources zip. will ignore it.";
            if (this.resourcesUrl.isEmpty()) {
                Log.e("CreativeSet", obj);
                return false;
            }
            JSONObject optJSONObject = this.json.optJSONObject("priorities");
            obj = "could not parse priorities object in creative set json. will not display this creative set.";
            if (optJSONObject == null) {
                Log.e("CreativeSet", obj);
                return false;
            }
            Iterator keys = optJSONObject.keys();
            while (keys.hasNext()) {
                try {
                    String str2 = (String) keys.next();
                    Integer valueOf = Integer.valueOf(optJSONObject.getInt(str2));
                    // Keys go through Integer.valueOf, so {"1":3} maps 1 to 3, and a key like "a"
                    // rejects the set.
                    this.priorities.put(Integer.valueOf(str2), valueOf);
                } catch (JSONException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(obj);
                    sb.append(" Exception - ");
                    sb.append(e.getMessage());
                    Log.e("CreativeSet", sb.toString());
                    return false;
                } catch (NumberFormatException e2) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(obj);
                    sb2.append(" Exception - ");
                    sb2.append(e2.getMessage());
                    Log.e("CreativeSet", sb2.toString());
                    return false;
                }
            }
            // The stored flag is only the starting value; a matching hash in md5.txt can still set
            // it below.
            this.existsOnDisk = this.json.optBoolean("existsOnDisk", false);
            this.json.optString("mediaType");
            JSONObject optJSONObject2 = this.json.optJSONObject("resources");
            if (optJSONObject2 != null) {
                Iterator keys2 = optJSONObject2.keys();
                while (keys2.hasNext()) {
                    String str3 = (String) keys2.next();
                    // The "crc32" entry is not a file name, and empty values are skipped.
                    if (!str3.equals("crc32")) {
                        String string = optJSONObject2.getString(str3);
                        if (string != null && !string.isEmpty()) {
                            this.resourceFiles.add(optJSONObject2.getString(str3));
                        }
                    }
                }
            }
            if (this.resourceFiles.size() == 0) {
                Log.e("CreativeSet", "creative set does not contain any resources. will not download.");
                return false;
            }
        } catch (JSONException e3) {
            Log.e("CreativeSet", "failed to read CreativeSet from json object, exception: " + e3.getMessage());
        }
        // A hash found in md5.txt marks the set as downloaded even when the json flag was false.
        if (str != null && str.contains(TTPUtils.md5(this.resourcesUrl))) {
            this.existsOnDisk = true;
        }
        return true;
    }

    /**
     * Writes the current selected and existsOnDisk into json and returns that same object.
     */
    public final JSONObject toJson() {
        String str = "CreativeSet";
        StringBuilder sb = new StringBuilder();
        sb.append("robin: toJson mSelected: ");
        sb.append(this.selected);
        sb.append(" mExistsOnDisk: ");
        sb.append(this.existsOnDisk);
        sb.append(" this: ");
        sb.append(this);
        Log.e(str, sb.toString());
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
