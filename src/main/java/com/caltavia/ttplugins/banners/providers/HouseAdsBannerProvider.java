/*
 * Shows cross-promotion banners from a local HTML page in a WebView and keeps their JSON config in
 * ttp/houseads under the app cache dir. The constructor starts HouseAdsUnzipTask on its own
 * thread, subscribes to Elephant for installed-app changes and registers a lifecycle listener.
 * setUpWebView builds the WebView and sends its navigations to HouseAdsWebViewClient. When
 * Elephant reports changes, installed flags are written into houseAds_new.json, which onHide
 * renames over houseAds.json before it loads index.html with size and advertising id as query
 * parameters. logBannerEvent is the shared analytics path, and the destroyed flag stops both it
 * and the web client.
 */
package com.caltavia.ttplugins.banners.providers;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.caltavia.ttplugins.banners.BannerDisplayListener;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Elephant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HouseAdsBannerProvider extends BannersProvider implements Elephant.Listener {
    private static final String TAG = "TTPHouseAdsBannersProvider";

    /**
     * Built or reused by setUpWebView and null until then; getView returns it as is.
     */
    public WebView webView;
    /**
     * Once true, logBannerEvent drops every event and HouseAdsWebViewClient blocks all navigation.
     */
    public boolean destroyed = false;
    public final TTPFileUtils fileUtils = new TTPFileUtils();

    public final Elephant elephant;
    public final String serverDomain;
    public final TTPHttpConnectorFactory connectorFactory;
    /**
     * Read once from the banners config key houseAdsDisabled; when true, onHide only reports
     * hidden and never touches the WebView or the config files.
     */
    public final boolean disabled;

    public HouseAdsBannerProvider(TTPServiceManager.ServiceMap serviceMap, Pair bounds, BannerDisplayListener listener) {
        super(serviceMap, bounds, listener);
        adNetwork = "HouseAds";

        Log.e(TAG, "unzipHouseAds called");
        // The unzip runs on its own thread, so the constructor returns without waiting for it.
        Thread thread = new Thread(new HouseAdsUnzipTask(this));
        thread.start();

        elephant = serviceMap.getService(Elephant.class);
        // Elephant is optional: without it no installed-app callbacks arrive, and installation
        // checks treat every app as not installed.
        if (elephant != null) {
            elephant.addListener(this);
        }

        // Unlike Elephant, the configuration and the lifecycle manager are used without a null
        // check, so the service map must supply both.
        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject config = configuration.getConfiguration("banners");
        serverDomain = config.optString("houseAdsServerDomain", "ttplugins.ttpsdk.info");

        connectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        disabled = config.optBoolean("houseAdsDisabled", false);
        TTPAppLifeCycleMgr lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);

        // Register for app-life-cycle callback
        lifeCycleMgr.register(new HouseAdsLifecycleListener(this));
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void onShow() {}

    @Override
    public void onHide() {
        if (disabled) {
            listener.onHidden();
        } else {
            // With heightDp 50 and widthDp 320 the URL ends in
            // index.html?height=50&width=320&idfa= followed by the advertising id.
            String url = "file://" + appInfo.getCacheDir() + "/ttp/houseads/index.html?height=" + heightDp + "&width=" + widthDp + "&idfa=" + TTPUtils.getAdvertisingId();
            Log.d(TAG, "load: " + url);
            String folder = appInfo.getCacheDir() + "/ttp/houseads/";
            // A pending houseAds_new.json, written by
            // updateInstallationStatusForHouseAdsConfiguration, replaces houseAds.json before the
            // page loads; the old file is removed first so the rename target is free.
            if (fileUtils.isFileExist(folder + "houseAds_new.json")) {
                fileUtils.removeFile(folder + "houseAds.json");
                fileUtils.rename(folder + "houseAds_new.json", folder + "houseAds.json");
            }
            Log.d(TAG, "load::url=" + url);
            webView.loadUrl(url);
            listener.onDisplayed();
        }
    }

    /**
     * Static, so the caller passes the provider; calling it again reuses the existing WebView and
     * reapplies every setting.
     */
    public static void setUpWebView(final HouseAdsBannerProvider provider) {
        // Web contents are open to remote debugging in debuggable builds only.
        if ((provider.appInfo.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (provider.webView == null) {
            provider.webView = new WebView(provider.appInfo.getActivity());
        }

        // Script runs and the page may reach other file URLs, while universal access from file
        // URLs stays off; no-cache makes each load read the page afresh.
        provider.webView.getSettings().setJavaScriptEnabled(true);
        provider.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        provider.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        provider.webView.getSettings().setAllowFileAccess(true);
        provider.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        provider.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        provider.webView.getSettings().setBuiltInZoomControls(false);
        provider.webView.setBackgroundColor(Color.TRANSPARENT);
        provider.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Touches go to NoOpTouchListener, and every navigation the page starts goes through
        // HouseAdsWebViewClient, which handles privotec links.
        provider.webView.setOnTouchListener(new NoOpTouchListener());
        provider.webView.setWebViewClient(new HouseAdsWebViewClient(provider));
    }

    /**
     * Sends one event to the TT analytics target with adProvider HouseAds and, when appID is
     * non-empty, promotedApp; every event except Banner Ad Request also gets location NA. Does
     * nothing after destroy or when analytics is null.
     */
    public static void logBannerEvent(HouseAdsBannerProvider provider, String event, String appID) {
        if (provider.destroyed) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("adProvider", "HouseAds");

            if (!TextUtils.isEmpty(appID)) {
                json.put("promotedApp", appID);
            }

            try {
                // params is a separate object rebuilt from the JSON text, so location is added to
                // it and not to json.
                JSONObject params = new JSONObject(json.toString());

                if (provider.analytics != null) {
                    if (!event.equals("Banner Ad Request")) {
                        params.put("location", "NA");
                    }
                    provider.analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, event, params, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInstalledAppsUpdated() {
        Log.d(TAG, "onInstalledAppsUpdated: ");
        updateInstallationStatusForHouseAdsConfiguration();
    }

    private void updateInstallationStatusForHouseAdsConfiguration() {
        Log.d(TAG, "updateInstallationStatusForHouseAdsConfiguration: ");

        // Starts from houseAds_new.json when it loads, else houseAds.json, so updates that onHide
        // has not yet promoted are kept and built on.
        JSONObject model = loadConfigJson("houseAds_new.json");
        if (model == null) {
            model = loadConfigJson("houseAds.json");
        }

        if (model != null) {
            try {
                boolean houseAdsModelIsDirty = false;
                JSONArray appsArray = model.getJSONArray("apps");
                if (!model.has("apps")) {
                    Log.e(TAG, "updateInstallationStatusForHouseAdsConfiguration failed - app list is empty.");
                } else {
                    for (int i = 0; i < appsArray.length(); i++) {
                        JSONObject app = appsArray.getJSONObject(i);
                        String bundleId = app.getString("bundleId");

                        boolean currentStatus = false;
                        if (elephant != null) {
                            currentStatus = elephant.isLocalApp(bundleId);
                        }
                        // Check if we need to update the status
                        if (currentStatus != app.optBoolean("installed") || !app.has("installed")) {
                            app.put("installed", currentStatus);
                            houseAdsModelIsDirty = true;
                        }
                    }
                    // Do we have any true updates?
                    if (houseAdsModelIsDirty) {
                        // Create modified house ads file
                        String newFile = appInfo.getCacheDir() + "/ttp/houseads/houseAds_new.json";
                        fileUtils.removeFile(newFile);
                        fileUtils.saveStringToFile(newFile, model.toString());
                    }
                }
            }  catch (JSONException e) {
                Log.e(TAG, "updateInstallationStatusForHouseAdsConfiguration failed to save modified house ads configuration");
            }
        }
    }

    // load house ads config file from the house ads cache folder
    public JSONObject loadConfigJson(String filename) {
        // Returns null when the file is missing, empty or not valid JSON, logging which case; the
        // caller treats null as no configuration.
        JSONObject configObject = null;
        String filePath = appInfo.getCacheDir() + "/ttp/houseads/" + filename;
        if (fileUtils.isFileExist(filePath)) {
            String privotecProducts = fileUtils.getStringFromFile(filePath);
            if (privotecProducts != null && !privotecProducts.isEmpty()) {
                try {
                    configObject = new JSONObject(privotecProducts);
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
                }

                if (configObject == null) {
                    Log.e(TAG, "getJsonData failed to parse house ads configuration");
                    return null;
                }
                return configObject;
            } else {
                Log.e(TAG, "getJsonData failed to read house ads configuration");
                return null;
            }
        } else {
            Log.e(TAG, "getJsonData failed, file: " + filePath + " does not exist");
            return null;
        }
    }

    /**
     * A file named like the URL's last path segment counts as cached: url .../img/a.png with
     * folder F checks F/a.png and skips the download. Otherwise the result is whatever
     * startDownload reports.
     */
    public boolean downloadThumbnail(HttpConnector connector, String url, String folder) {
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        String filePath = folder + "/" + fileName;

        if (fileUtils.isFileExist(filePath)) {
            return true;
        }

        if (!connector.startDownload(url, folder)) {
            Log.e(TAG, "BannersConfiguration getThumbnail failed to download thumbnail: " + url);
            return false;
        }
        return true;
    }
}
