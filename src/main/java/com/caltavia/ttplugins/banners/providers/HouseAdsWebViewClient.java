/*
 * Handles page events for the house-ads WebView on behalf of one HouseAdsBannerProvider, whose
 * fields it reads and writes directly. A main-frame load error clears provider.loaded and reports
 * the banner hidden. Links with the privotec scheme are turned into a query map. They are then
 * either logged as an impression, with analytics events and a background request to impressionUrl,
 * or treated as a click that logs and opens the promoted app. Other URLs load normally.
 */
package com.caltavia.ttplugins.banners.providers;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltavia.ttplugins.core.common.TTPAppLauncher;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HouseAdsWebViewClient extends WebViewClient {
    private static final String TAG = "TTPHouseAdsBannersProvider";

    public final HouseAdsBannerProvider provider;

    public HouseAdsWebViewClient(HouseAdsBannerProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.v(TAG, "banners: HouseAdsService onBannerShown url: " + url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.v(TAG, "banners: HouseAdsService onReceivedError:errorCode=" + error.getErrorCode() +
                ", description=" + error.getDescription() + ", failingUrl=" + request.getUrl());
        // Only a failed page counts; a failed image or script inside it leaves the banner loaded.
        if (request.isForMainFrame()) {
            provider.loaded = false;
            provider.listener.onHidden();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        Uri uri = Uri.parse(url);

        // After destroy every navigation is swallowed; returning true means the WebView loads
        // nothing.
        if (provider.destroyed) {
            return true;
        }

        if (uri != null && uri.getScheme() != null && uri.getScheme().equals("privotec")) {
            Map<String, String> product = new HashMap<>();

            String[] params = url.split("\\?");
            if (params.length > 1) {
                String[] queryParams = params[1].split("&");
                for (String queryParam: queryParams) {
                    String[] items = queryParam.split("=");
                    try {
                        String key = URLDecoder.decode(items[0], "UTF-8");
                        String val = items.length > 1 ? URLDecoder.decode(items[1], "UTF-8") : "";

                        product.put(key, val);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            String appID = product.get("id");
            String link = product.get("link");
            String impressionID = product.get("view");
            final String impressionUrl = product.get("impressionUrl");

            // A non-empty view parameter marks an impression report; the method returns inside
            // this branch, so an impression never opens an app.
            if ((impressionID != null) && (!impressionID.isEmpty())) {
                HouseAdsBannerProvider.logBannerEvent(provider, "Banner Ad Impression", appID);

                Analytics analytics = provider.analytics;
                if (analytics != null) {
                    JSONObject adShowParams = null;
                    try {
                        adShowParams = new JSONObject();
                        adShowParams.put("adType", "BANNERS");
                        adShowParams.put("adProvider", provider.adNetwork);
                        adShowParams.put("location", "NA");
                        adShowParams.put("sessionIndex", provider.sessionMgr.getSessionNumber());
                        adShowParams.put("mediation_instance_id", "NA");
                        adShowParams.put("mediation_group_name", "NA");
                        adShowParams.put("mediation_ab_test", "NA");
                        adShowParams.put("mediation_ab_variant", "NA");
                        adShowParams.put("inHouse",1);
                        adShowParams.put("ilrd_publisher_revenue", 0);
                    } catch (JSONException e) {
                        Log.e("j", "failed to create params for adShow event. exception - " + e);
                        adShowParams = null;
                    }

                    // The event goes to both targets because their flags are OR-ed together;
                    // adShowParams is null here if building it failed, and the event is still
                    // sent.
                    analytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA | Analytics.ANALYTICS_TARGET_FIREBASE, "adShow", adShowParams, false, true);
                }

                if (impressionUrl != null) {
                    // Trigger in a new thread
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            Log.d(TAG, "sendAppsFlyerImpression:url=" + impressionUrl);
                            Log.d(TAG, "sendAppsFlyerImpression " + new HttpConnector(true).startDownload(impressionUrl));
                        }
                    });
                    thread.start();
                }

                return true;
            }

            // Without a view parameter the link is a click: appID and link go to TTPAppLauncher
            // with the store name google.
            HouseAdsBannerProvider.logBannerEvent(provider, "Banner Ad Click", appID);

            TTPAppLauncher appLauncher = new TTPAppLauncher();
            appLauncher.OpenAppImpl("google", appID, link, provider.appInfo.getActivity());

            return true;
        }

        Log.v(TAG, "banners: h.loadAd return true");
        // Non-privotec URLs return false, so the WebView loads them itself.
        return false;
    }
}
