/*
 * Keeps the current eCPM value for each of five ad types and serves it through getECPM. On every
 * app resume, a lifecycle listener registered in the constructor starts a background thread. That
 * thread downloads a JSON document for this app id, updates the values for the keys it contains
 * and saves them as floats in local storage. When the download returns nothing or the JSON cannot
 * be parsed, the saved values are loaded instead, each defaulting to 0.0.
 */
package com.caltavia.ttplugins.ecpm;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.TTPMonetizationType;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPEcpmService implements ECPMService, TTPService {

    /**
     * This is used as a bare prefix for the download URL, so it needs a trailing slash, as the
     * default has.
     */
    public String serverDomain;

    public TTPAppInfo appInfo;

    public TTPLocalStorage localStorage;

    public TTPHttpConnectorFactory httpConnectorFactory;
    /**
     * These fields are volatile because the download thread writes them while callers of getECPM
     * read them on other threads.
     */
    public volatile double bannersEcpm = 0.0;
    public volatile double interstitialEcpm = 0.0;
    public volatile double rewardedAdsEcpm = 0.0;
    public volatile double openAdsEcpm = 0.0;
    public volatile double rewardedInterEcpm = 0.0;


    /**
     * This constructor leaves appInfo, localStorage, httpConnectorFactory and serverDomain null,
     * so they must be assigned before onResume or loadCachedEcpm runs.
     */
    public TTPEcpmService(){
    }

    public TTPEcpmService(TTPServiceManager.ServiceMap serviceMap, JSONObject startParams) {
        Log.d("TTPEcpmService", "Ecpm start.");

        this.appInfo = serviceMap.getService(TTPAppInfo.class);
        // The storage is built on the activity from appInfo and keeps the values between launches.
        this.localStorage = new TTPLocalStorage(appInfo.getActivity());

        httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);

        TTPAppLifeCycleMgr lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);

        // The listener fires on every resume, not only on new sessions, so each return to the app
        // starts another download.
        lifeCycleMgr.register(new AppLifeCycleOptionalListener() {

            @Override
            public final void onResume(TTPSessionMgr.SessionState sessionState) {
                TTPEcpmService.this.onResume(sessionState);
            }
        });

        TTPConfiguration ttpConfiguration = serviceMap.getService(TTPConfiguration.class);
        JSONObject config = ttpConfiguration.getConfiguration("ecpm");
        // A missing serverDomain key falls back to the built-in default domain.
        this.serverDomain = config.optString("serverDomain", "https://ecpm-config.example/");

    }

    // Falls back to the values stored by the last successful download
    public static void loadCachedEcpm(TTPEcpmService service)
    {
        // The values come back as floats, so precision lost when they were saved stays lost, and a
        // key that was never saved reads as 0.0.
        service.bannersEcpm = service.localStorage.getFloat("bannersEcpmValue", 0.0F);
        service.interstitialEcpm = service.localStorage.getFloat("interstitialEcpmValue", 0.0F);
        service.rewardedAdsEcpm = service.localStorage.getFloat("rewardedAdsEcpmValue", 0.0F);
        service.openAdsEcpm = service.localStorage.getFloat("openAdsEcpmValue", 0.0F);
        service.rewardedInterEcpm = service.localStorage.getFloat("rewardedInterEcpmValue", 0.0F);
    }

    @Override
    public double getECPM(TTPMonetizationType type)
    {
        // Types without a case return 0.0, and a null type throws a NullPointerException from the
        // switch.
        switch (type)
        {
            case TTP_INTERSTITIAL:
                return interstitialEcpm;
            case TTP_RV:
                return rewardedAdsEcpm;
            case TTP_BANNERS:
                return bannersEcpm;
            case TTP_OPEN_ADS:
                return openAdsEcpm;
            case TTP_REWARDED_INTER:
                return rewardedInterEcpm;
        }

        return 0.0;
    }

    @Override
    public String getServiceVersion() {
        // The raw version string is parsed by TTPUtils rather than returned as written.
        return TTPUtils.parseServiceVersion("5.8.0.467.4");
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        // The download runs on its own thread so the resume is not blocked, and a new thread
        // starts on each resume.
        new Thread(
                new Runnable() {
                    @Override
                    public final void run() {
                        String url = serverDomain + "ecpms/google/" + appInfo.getAppId();
                        String data = httpConnectorFactory.createHttpConnector().startDownload(url);
                        // A null result counts as a failed download and falls back to the saved
                        // values.
                        if (data != null) {
                            Log.d("TTPEcpmService", "onResume:data=" + data);
                            JSONObject json;
                            try {
                                json = new JSONObject(data);
                            } catch (JSONException e) {
                                Log.e("TTPEcpmService", "failed to parse json, exception: " + e.getMessage());
                                json = null;
                            }
                            if (json != null) {
                                // Only keys present in the reply change anything. A missing key
                                // keeps its current value both in memory and in storage. A key
                                // whose value is not numeric becomes 0.0, and 0.0 is saved.
                                if (json.has("bannersEcpmValue")) {
                                    bannersEcpm = json.optDouble("bannersEcpmValue", 0.0);
                                    // The value is saved as a float, so 1.23456789 is stored as
                                    // about 1.2345679.
                                    localStorage.setFloat("bannersEcpmValue", (float) bannersEcpm);
                                }

                                if (json.has("interstitialEcpmValue")) {
                                    interstitialEcpm = json.optDouble("interstitialEcpmValue", 0.0);
                                    localStorage.setFloat("interstitialEcpmValue", (float) interstitialEcpm);
                                }

                                if (json.has("rewardedAdsEcpmValue")) {
                                    rewardedAdsEcpm = json.optDouble("rewardedAdsEcpmValue", 0.0);
                                    localStorage.setFloat("rewardedAdsEcpmValue", (float) rewardedAdsEcpm);
                                }

                                if (json.has("openAdsEcpmValue")) {
                                    openAdsEcpm = json.optDouble("openAdsEcpmValue", 0.0);
                                    localStorage.setFloat("openAdsEcpmValue", (float) openAdsEcpm);
                                }

                                if (json.has("rewardedInterEcpmValue")) {
                                    rewardedInterEcpm = json.optDouble("rewardedInterEcpmValue", 0.0);
                                    localStorage.setFloat("rewardedInterEcpmValue", (float) rewardedInterEcpm);
                                }
                            } else {
                                Log.e("TTPEcpmService", "Failed to parse ECPM config");
                                // Unparseable data counts as a failed download, and every value is
                                // restored from storage.
                                loadCachedEcpm(TTPEcpmService.this);
                            }
                        } else {
                            loadCachedEcpm(TTPEcpmService.this);
                        }
                    }
                }
        ).start();
    }
}
