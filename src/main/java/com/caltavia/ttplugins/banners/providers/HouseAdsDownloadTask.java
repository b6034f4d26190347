/*
 * Refreshes the cached house-ads configuration from the server; HouseAdsLifecycleListener runs it
 * on a new background thread. It downloads the app list, fetches each app's thumbnail into the
 * cache folder and keeps only the apps whose thumbnail arrived. It merges that list, plus
 * timeToDisplay when given, into the object returned by loadConfigJson. If the merge changed
 * anything, the result is written to houseAds_new.json in the cache folder. A failed download or
 * parse, or an empty list, is logged and the task returns without writing.
 */
package com.caltavia.ttplugins.banners.providers;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.interfaces.Elephant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HouseAdsDownloadTask implements Runnable {
    public final HouseAdsBannerProvider houseAds;

    public HouseAdsDownloadTask(HouseAdsBannerProvider houseAds) {
        this.houseAds = houseAds;
    }

    @Override
    public final void run() {
        final String appId = houseAds.appInfo.getAppId();
        HttpConnector connector = houseAds.connectorFactory.createHttpConnector();
        final String url = houseAds.serverDomain + "/houseads/google/" + appId;
        final String download = connector.startDownload(url);
        // A null result means the download failed; the current configuration stays as it is.
        if (download == null) {
            Log.e("TTPHouseAdsBannersProvider", "BannersConfiguration loadHouseAdsConfigurationFromServer failed to download house ads configuration from server, url:" + url);
            return;
        }
        final String houseAdsFolder = houseAds.appInfo.getCacheDir() + "/ttp/houseads";
        JSONObject root = null;
        try {
            root = new JSONObject(download);
        } catch (JSONException e) {
            Log.e("TTPHouseAdsBannersProvider", "failed to parse json, exception: " + e.getMessage());
        }
        if (root == null) {
            Log.e("TTPHouseAdsBannersProvider", "BannersConfiguration loadHouseAdsConfigurationFromServer failed to parse configuration house ads from server");
            return;
        }
        final JSONArray appsArray = root.optJSONArray("apps");

        // -1 marks the value as absent, so a server value of -1 is also treated as absent.
        final int timeToDisplay = root.optInt("timeToDisplay", -1);
        if (appsArray == null) {
            Log.e("TTPHouseAdsBannersProvider", "BannersConfiguration loadHouseAdsConfigurationFromServer failed to parse configuration house ads from server");
            return;
        }

        JSONArray validApps = null;
        try {
            validApps = new JSONArray();
            // getJSONObject and getString throw on a missing required field, which aborts the
            // whole list rather than skipping that one app.
            for (int i = 0; i < appsArray.length(); ++i) {
                final JSONObject app = appsArray.getJSONObject(i);
                final String thumbnail = app.getString("thumbnail");
                // An app is kept only if its thumbnail was downloaded into houseAdsFolder.
                if (houseAds.downloadThumbnail(connector, thumbnail, houseAdsFolder)) {
                    final JSONObject data = new JSONObject();
                    final String bundleId = app.getString("bundleId");
                    data.put("bundleId", bundleId);
                    final Elephant elephant = houseAds.elephant;
                    // false when houseAds.elephant is null.
                    data.put("installed", elephant != null && elephant.isLocalApp(bundleId));
                    // Keeps only the file name, so img/icons/a.png becomes a.png, matching the
                    // file in the cache folder.
                    data.put("thumbnail", thumbnail.substring(thumbnail.lastIndexOf('/') + 1));
                    data.put("appUrl", app.getString("appUrl"));
                    data.put("applicationId", app.getString("applicationId"));
                    data.put("applicationName", app.getString("applicationName"));
                    // impressionUrl, store and applicationText are copied only when the server
                    // sends them.
                    if (app.has("impressionUrl")) {
                        data.put("impressionUrl", app.getString("impressionUrl"));
                    }
                    if (app.has("store")) {
                        data.put("store", app.getString("store"));
                    }
                    if (app.has("applicationText")) {
                        data.put("applicationText", app.getString("applicationText"));
                    }

                    validApps.put(data);
                }
            }

            // If no app survived, the existing configuration is kept.
            if (validApps.length() <= 0) {
                Log.e("TTPHouseAdsBannersProvider", "BannersConfiguration loadHouseAdsConfigurationFromServer failed to download all images");
                return;
            }
        } catch (JSONException e) {
            Log.e("TTPHouseAdsBannersProvider", "BannersConfiguration loadHouseAdsConfigurationFromServer failed to format house ads json, exception: " + e.getMessage());
            return;
        }

        final JSONObject jsConfig = houseAds.loadConfigJson("houseAds.json");
        if (jsConfig == null) {
            return;
        }

        try {
            // Copied through toString before the merge, so the comparison below is between the old
            // and merged configurations.
            final JSONObject newConfig = new JSONObject(jsConfig.toString());
            jsConfig.remove("apps");
            jsConfig.put("apps", validApps);
            if (timeToDisplay != -1) {
                jsConfig.remove("timeToDisplay");
                jsConfig.put("timeToDisplay", timeToDisplay);
            }

            // An unchanged configuration writes nothing; otherwise any previous houseAds_new.json
            // is removed and replaced.
            if (!TTPUtils.compareJsons(newConfig, jsConfig)) {
                final String newFile = houseAdsFolder + "/houseAds_new.json";
                houseAds.fileUtils.removeFile(newFile);
                houseAds.fileUtils.saveStringToFile(newFile, jsConfig.toString());
            }
        } catch (JSONException e) {
            Log.e("TTPHouseAdsBannersProvider", "BannersConfiguration loadHouseAdsConfigurationFromServer failed to format house ads json, exception: " + e.getMessage());
        }
    }
}
