/*
 * Downloads, builds and shows a single "moreApps" promotion stand. The remote JSON is fetched, a
 * skin bundle is downloaded and unzipped, a per-location folder holding index.html and
 * content.json is assembled on disk, and the result is shown in a web view. The constructor
 * gathers services and registers for connectivity, lifecycle, remote-config and Elephant
 * callbacks; while an enabled RemoteConfig has not yet answered, downloads are held back. Work
 * runs on a single-thread executor: refreshPromotionPages or onConnectivityChanged call
 * downloadPromotionPages, whose PromotionPage objects get this object as their listener, so
 * onPromotionLoaded and onPromotionLoadFailed add or remove entries in loadedLocations.
 * isStandReady and showStand read that set under the object lock, and every outcome is broadcast
 * to all registered listeners.
 */
package com.caltavia.ttplugins.promotion;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.ZipDecompress;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.Stand;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.promotion.unity.UnityStandListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPageImpl extends AppLifeCycleOptionalListener implements Stand, PromotionPage.PromotionPageListener, TTPConnectivityManager.Listener, RemoteConfig.Listener, Elephant.Listener {

    private static final String TAG = "PromotionPageImpl";

    /**
     * Called in registration order: the constructor adds the Unity listener (when a messenger
     * exists) before standPopupListener.
     */
    public ArrayList<Stand.Listener> listeners;
    /**
     * Raw map from location key to PromotionPage. The constructor seeds only "moreApps", and each
     * download attempt replaces the entry with a fresh page.
     */
    public HashMap promotionLocations;
    /**
     * Ends with a slash, so location names and "skins/" are appended to it directly.
     */
    public String promoBaseDir;
    public String store;
    public TTPServiceManager.ServiceMap services;
    /**
     * Set as soon as a display is posted to the UI thread. In this file it is cleared only when
     * the posted display finds no web view.
     */
    public boolean alreadyShown;
    /**
     * Cleared when remote config sets disableAds; downloadPromotionPages does nothing while it is
     * false.
     */
    public boolean enabled;
    public AdUnitManager promoDownloader;
    public PromotionPageDisplay webView;
    /**
     * A single thread, so queued page downloads run one at a time in submission order.
     */
    public ExecutorService executor;
    /**
     * ETag from the latest remote fetch per location. It stays in memory until onPromotionLoaded
     * stores it under "ETag-" plus the location, so the stored tag only advances once that
     * location is fully built.
     */
    public HashMap etags;
    public ImpressionSender impressionSender;
    public String serverDomain;

    public TTPLocalStorage localStorage;
    public TTPFileUtils fileUtils;
    public TTPHttpConnectorFactory httpConnectorFactory;
    public TTPAppInfo appInfo;
    public TTIDProvider ttidProvider;
    public TTPAppLifeCycleMgr lifeCycleMgr;
    public TTPConnectivityManager connectivityManager;
    public PopupMgr popupMgr;
    public PopupNotifier popupNotifier;
    public Analytics analytics;

    /**
     * True from construction until onRemoteConfigReady when RemoteConfig is enabled; it blocks
     * every download in the meantime.
     */
    public boolean waitForRemote;
    /**
     * Epoch millis of the last "Impression" event, or 0 when none is pending; used to time the
     * "Close" event.
     */
    public long impressionStartTime;
    /**
     * Locations whose folder and content.json were built successfully. Guarded by the lock on this
     * object.
     */
    public HashSet<String> loadedLocations;

    // Reports the stand's show/close state to the popup manager and popup notifier
    private final Stand.Listener standPopupListener = new Stand.Listener() {
        // Frees the stand's slot in the popup manager and lets other popups resume.
        @Override
        public void onDidClose() {
            /* Popup Manager */
            if (popupMgr != null) {
                popupMgr.onClose(TTPsourceType.TTP_STAND);
            }

            if (popupNotifier != null) {
                popupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, PromotionPageImpl.this.getClass().getSimpleName());
            }
        }

        @Override
        public void onLoaded() {
        }

        @Override
        public void onFailLoading(String location) {
        }

        // Registers the stand as showing and pauses other popups before the web view appears.
        @Override
        public void onWillShow() {
            /* Popup Manager */
            if (popupMgr != null) {
                popupMgr.onShow(TTPsourceType.TTP_STAND);
            }

            if (popupNotifier != null) {
                popupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, PromotionPageImpl.this.getClass().getSimpleName());
            }
        }

        @Override
        public void onDidFailShow(Stand.Listener.FailReason reason) {
            // In showStand this reason arises only when shouldShow refused, before onRequestShow,
            // so there is no pending request to report as failed.
            if (reason != Stand.Listener.FailReason.POPUPS_MGR_DECLINED) {
                /* Popup Manager */
                if (popupMgr != null) {
                    popupMgr.onShowFailed(TTPsourceType.TTP_STAND);
                }
            }
        }
    };

    public PromotionPageImpl() {
    }

    /**
     * TTPAppInfo, TTPAppLifeCycleMgr, TTPConnectivityManager and a TTPConfiguration with a
     * "promotion" object must be present, because they are dereferenced without checks.
     * RemoteConfig, the Unity messenger, Elephant, PopupMgr and PopupNotifier may be absent.
     */
    public PromotionPageImpl(TTPServiceManager.ServiceMap services, JSONObject config) {

        this.loadedLocations = new HashSet<>();
        this.services = services;

        this.appInfo = services.getService(TTPAppInfo.class);
        this.lifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        this.httpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
        this.localStorage = services.getService(TTPLocalStorage.class);
        this.analytics = services.getService(Analytics.class);
        TTPSessionMgr sessionMgr = services.getService(TTPSessionMgr.class);
        PrivacySettings privacySettings = services.getService(PrivacySettings.class);
        this.ttidProvider = services.getService(TTIDProvider.class);
        this.connectivityManager = services.getService(TTPConnectivityManager.class);
        this.popupMgr = services.getService(PopupMgr.class);
        this.popupNotifier = services.getService(PopupNotifier.class);

        this.store = config.optString("store", "google");
        this.alreadyShown = false;
        this.appInfo = services.getService(TTPAppInfo.class);
        this.promoBaseDir = appInfo.getCacheDir() + "/ttpsdk/promoPage/";
        this.etags = new HashMap();
        this.impressionSender = new ImpressionSender(this.httpConnectorFactory);
        this.promoDownloader = new AdUnitManager(this.appInfo, services);
        this.executor = Executors.newSingleThreadExecutor();
        this.promotionLocations = new HashMap();
        TTPConfiguration configService = services.getService(TTPConfiguration.class);
        JSONObject promoConfig = configService.getConfiguration("promotion");
        this.serverDomain = promoConfig.optString("serverDomain", "promo.service.example");
        this.waitForRemote = false;
        this.enabled = true;
        this.listeners = new ArrayList();
        this.fileUtils = new TTPFileUtils();

        this.connectivityManager.addListener(this);
        TTPAppLifeCycleMgr appLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(this);

        RemoteConfig remote = services.getService(RemoteConfig.class);
        // With remote config enabled, any download requested before onRemoteConfigReady only logs
        // and returns.
        if (remote != null && remote.isEnabled()) {
            this.waitForRemote = true;
            remote.addListener(this);
        }

        // The placeholder page makes the "moreApps" key known to connectivity-triggered downloads
        // before any content exists.
        this.promotionLocations.put("moreApps", new PromotionPage(services, this.promoDownloader, this));

        TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        if(unityMessenger != null)
            this.addListener(new UnityStandListener(unityMessenger));

        this.addListener(this.standPopupListener);

        Elephant elephant = services.getService(Elephant.class);
        if(elephant != null)
            elephant.addListener(this);
    }

    @Override
    public synchronized boolean isStandReady() {
        return loadedLocations.contains("moreApps");
    }


    /**
     * Checks run in a fixed order: popup manager gate, connectivity, alreadyShown, then whether
     * "moreApps" is loaded. Each failure is sent to every listener with its reason and returns
     * false. Only the ready path returns true, and the actual display happens asynchronously on
     * the UI thread.
     */
    @Override
    public boolean showStand(String promotionKey)
    {
        Log.e(TAG, "PromotionPageImpl::show - moreApps");

        /* Popup Manager */
        if (this.popupMgr == null || this.popupMgr.shouldShow(TTPsourceType.TTP_STAND))
        {
            // The request is reported before the other checks, so a later NETWORK_UNAVAILABLE,
            // ALREADY_SHOWN or NOT_READY reaches standPopupListener, which then calls
            // onShowFailed.
            if (this.popupMgr != null) {
                this.popupMgr.onRequestShow(TTPsourceType.TTP_STAND);
            }

            if (!connectivityManager.isConnectedToTheInternet()) {
                for (Stand.Listener l : listeners) {
                    l.onDidFailShow(Stand.Listener.FailReason.NETWORK_UNAVAILABLE);
                }
            } else if (alreadyShown) {
                for (Stand.Listener l : listeners) {
                    l.onDidFailShow(Stand.Listener.FailReason.ALREADY_SHOWN);
                }
            } else {
                Log.e(TAG, "PromotionPageImpl::isPromotionReady - moreApps");
                boolean ready = false;
                if (connectivityManager.isConnectedToTheInternet()) {
                    // The lock is held only while reading the loaded set and the map; the display
                    // call happens after it is released.
                    synchronized (this) {
                        if (loadedLocations.contains("moreApps")) {
                            PromotionPage promotionPage = (PromotionPage) promotionLocations.get("moreApps");
                            if (promotionPage == null) {
                                Log.v(TAG, "unknown promotion type/location" + "moreApps");
                            } else {
                                ready = true;
                            }
                        }
                    }
                }

                if (ready) {
                    // The stand is hosted in the activity that TTPAppInfo currently reports.
                    showStandFromAnotherActivity(appInfo.getActivity(), "moreApps");
                    return true;
                }

                for (Stand.Listener l : listeners) {
                    l.onDidFailShow(Stand.Listener.FailReason.NOT_READY);
                }
            }
        }
        else {
            for (Stand.Listener l : listeners) {
                l.onDidFailShow(Stand.Listener.FailReason.POPUPS_MGR_DECLINED);
            }
        }

        return false;
    }

    @Override
    public void showStandFromAnotherActivity(final Activity activity, final String promotionType)
    {
        Log.d(TAG, "showStandFromAnotherActivity::promotionType=" + promotionType);

        final PromotionPage promotionPage = (PromotionPage) this.promotionLocations.get(promotionType);
        if (promotionPage != null)
        {
            final String createdUrl = "file://" + promotionPage.cacheDirPath + promotionPage.location + "/" + "index.html";

            // A new display with a PromotionPageDelegate is made for every show, replacing the
            // field the UI runnable reads.
            this.webView = new PromotionPageDisplay(this.store, analytics);

            this.webView.setDelegate(new PromotionPageDelegate(this));

            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    // The webView field is read when the runnable runs, not when it was posted.
                    if (webView != null)
                    {
                        TTPGameTimeManager timeManager  = services.getService(TTPGameTimeManager.class);
                        String ttid = ttidProvider != null ? ttidProvider.getTTID() : "NA";

                        // onWillShow runs before the Impression event, so popups are paused first.
                        // The Impression event also starts the timer used for a later Close
                        // duration.
                        for (Stand.Listener listener : listeners) {
                            listener.onWillShow();
                        }

                        /* Analytics - On Show */
                        sendUiInteractionEvent("Impression");

                        // TTPGameTimeManager is used without a null check; the ttid falls back to
                        // "NA" when no provider exists.
                        PromotionPageWebView.PromotionTarget promotionTarget = new PromotionPageWebView.PromotionTarget(promotionType, ttid, lifeCycleMgr.getSessionNumber(), timeManager.getTotalGameTime());
                        webView.show(createdUrl, activity, promotionTarget, promotionPage);
                    }
                    else {
                        alreadyShown = false;

                        for (Stand.Listener listener : listeners) {
                            listener.onDidFailShow(Stand.Listener.FailReason.PROMOTION_PATH_UNKNOWN);
                        }
                    }
                }
            });

            // Set on the calling thread right after posting, so a second showStand before the UI
            // runs is already rejected with ALREADY_SHOWN.
            this.alreadyShown = true;
        }
        else {
            Log.e(TAG, "show failed, promotion type '" + promotionType + "' is unknown");
            for (Stand.Listener listener : listeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.PROMOTION_PATH_UNKNOWN);
            }
        }
    }

    @Override
    public void addListener(Stand.Listener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void onConnectivityChanged(boolean connected)
    {
        // On reconnect, every known location is queued with a remote fetch; downloadPromotionPages
        // only re-announces onLoaded for those already loaded.
        if(connected)
        {
            Runnable getPages = new Runnable()
            {
                public void run()
                {
                    // The key set is copied when the task runs on the executor thread, not when it
                    // was submitted.
                    ArrayList<String> locations = new ArrayList(promotionLocations.keySet());
                    downloadPromotionPages(locations, true);
                }
            };

            executor.submit(getPages);
        }
        else {
            // On disconnect, loaded locations are reported as failing but stay in loadedLocations.
            // showStand still refuses through its own connectivity check.
            synchronized (this) {
                for (String location : this.loadedLocations) {
                    for (Stand.Listener listener : this.listeners) {
                        listener.onFailLoading(location);
                    }
                }
            }
        }
    }

    /**
     * Snapshots the locations not yet loaded under the lock, then downloads them on the executor.
     * With refreshRemoteConfig false, only cached content.json files are used.
     */
    public final void refreshPromotionPages(final boolean refreshRemoteConfig)
    {
        ArrayList<String> promotionPagesToDownload = new ArrayList();
        synchronized (this){
            Set<String> locationsSet = promotionLocations.keySet();
            for (String location : locationsSet) {
                if(!loadedLocations.contains(location)){
                    promotionPagesToDownload.add(location);
                }
            }
        }

        final ArrayList<String> types = promotionPagesToDownload;

        Runnable getPages = new Runnable()
        {
            public void run()
            {
                downloadPromotionPages(types, refreshRemoteConfig);
            }
        };

        this.executor.submit(getPages);
    }

    /**
     * For each location, the method re-announces one that is already loaded. Otherwise it
     * optionally fetches JSON from the server, falls back to the cached content.json, and parses
     * it into a new PromotionPage. It then makes sure the skin is downloaded and unzipped,
     * requires at least one ad unit, and passes the page to loadPromotion. It runs on the executor
     * thread and blocks on network and disk.
     */
    public void downloadPromotionPages(ArrayList<String> types, boolean fetchRemoteConfig)
    {
        if( !waitForRemote && enabled)
        {
            // Iterates a copy, so the caller's list may change meanwhile.
            ArrayList<String> clonedLocations = new ArrayList(types);
            for( String type : clonedLocations )
            {
                boolean loaded;
                synchronized (this) {
                    loaded = loadedLocations.contains(type);
                }
                if (loaded) {
                    for (Stand.Listener l : listeners) {
                        l.onLoaded();
                    }
                    continue;
                }

                String json = null;

                if(fetchRemoteConfig) {
                    HttpConnector connector;
                    String orientation = appInfo.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
                    DisplayMetrics metrics = new DisplayMetrics();
                    this.appInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                    // Real pixels are converted to dp and truncated. For example, 1080 px at
                    // density 2.625 gives 411.43, which becomes 411.
                    int deviceWidth = (int) ((float) metrics.widthPixels / metrics.density);
                    DisplayMetrics metrics1 = new DisplayMetrics();
                    this.appInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics1);
                    int deviceHeight = (int) ((float) metrics1.heightPixels / metrics1.density);
                    int realmWidth;
                    int realmHeight;
                    // Sizes are ordered to match orientation. With 411 and 868, portrait sends
                    // width 411 and height 868, while landscape sends width 868 and height 411.
                    switch (orientation) {
                        case "portrait":
                            realmWidth = deviceWidth < deviceHeight ? deviceWidth : deviceHeight;
                            realmHeight = deviceHeight > deviceWidth ? deviceHeight : deviceWidth;
                            break;
                        case "landscape":
                            realmWidth = deviceWidth > deviceHeight ? deviceWidth : deviceHeight;
                            realmHeight = deviceHeight < deviceWidth ? deviceHeight : deviceWidth;
                            break;
                        default:
                            Log.e(TAG, "orientation is not landscape or portrait, url will contain the current original width and height");
                            realmWidth = deviceWidth;
                            realmHeight = deviceHeight;
                            break;
                    }

                    String location = type;
                    // A stored ETag is sent as If-None-Match. Whenever startDownload returns null,
                    // the cached content.json is read instead.
                    String etag = this.localStorage.getString("ETag-" + location);
                    HashMap headers = null;
                    if (etag != null) {
                        headers = new HashMap(1);
                        headers.put("If-None-Match", etag);
                    }

                    connector = this.httpConnectorFactory.createHttpConnector();
                    String url = this.serverDomain + "/stand/" + "remote-config" + "/" + "v1" + "/" + this.store + "/" + this.appInfo.getAppId() + "?orientation="
                            + orientation + "&deviceWidth=" + realmWidth + "&deviceHeight=" + realmHeight + "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion() + "&osVersion=" + Build.VERSION.SDK_INT;
                    json = connector.startDownload(url, headers);
                    String etagHeader = connector.getHeader("ETag");
                    if (etagHeader != null) {
                        this.etags.put(type, etagHeader);
                    }
                }

                if (json == null) {
                    // This is the file that onPromotionLoaded writes, so a location that was built
                    // before can load offline.
                    json = fileUtils.getStringFromFile(promoBaseDir + type + "/content.json");
                }

                if (json == null) {
                    Log.e(TAG, "promotion page for type - " + type + " was not found remotely or locally - will not display for this location.");
                    for (Stand.Listener l : listeners) {
                        l.onFailLoading(type);
                    }
                    continue;
                }

                boolean success = true;

                // The fresh page replaces the map entry before parsing, so a parse failure still
                // leaves an unparsed page in the map.
                PromotionPage promotionPage = new PromotionPage(services, this.promoDownloader, this);
                this.promotionLocations.put(type, promotionPage);

                try {
                    JSONObject obj = new JSONObject(json);
                    if(! promotionPage.parsePromotionJson(obj)) {
                        // A false parse result is turned into a JSONException so both failures
                        // share one handler.
                        throw new JSONException("fromJson failed");
                    }
                } catch (JSONException e) {
                    success = false;
                    Log.e(TAG, "failed to parse content.json for type - " + type + ". will not display this location. Exception - " + e.getMessage());
                    for (Stand.Listener l : listeners) {
                        l.onFailLoading(type);
                    }
                }

                if (success)
                {
                    // Nothing is downloaded while the web view is on screen. The location is left
                    // as it is, and no listener is notified.
                    if( webView != null && webView.isDisplayed())
                    {
                        Log.w(TAG, "promotion type - "+type+" - was asked to download but is already displayed on screen. will not download.");
                    }
                    else
                    {
                        promotionPage.location = type;

                        // Skin directories are keyed by the MD5 of the skin URL, so a URL seen
                        // before reuses its directory and a new URL gets its own.
                        String skinUrlMD5 = TTPUtils.md5(promotionPage.skinUrl);
                        Log.v("PromotionPage", "md5 value for skin url - " + promotionPage.skinUrl + " is " + skinUrlMD5);

                        String skinDir = promotionPage.cacheDirPath + "/" + "skins" + "/" + skinUrlMD5;
                        // Takes the last path segment and drops any query. For example,
                        // "skins/blue.zip?v=2" becomes "blue.zip", the file that is then unzipped
                        // inside skinDir.
                        String bundleName = promotionPage.skinUrl.substring(promotionPage.skinUrl.lastIndexOf( '/' ) + 1);
                        if (bundleName.contains("?")) {
                            bundleName = bundleName.substring(0, bundleName.indexOf('?'));
                        }
                        String skinBundleName = skinDir + "/" + bundleName;

                        boolean successfulDownload = true;

                        // the skin is downloaded unless its folder already holds an index.html
                        boolean skinExists = false;
                        if (!promotionPage.fileUtils.isFileExist(skinDir)) {
                            promotionPage.fileUtils.makeDir(skinDir);
                        } else if (promotionPage.fileUtils.isFileExist(skinDir + "/index.html")) {
                            skinExists = true;
                        }

                        if (!skinExists) {
                            // A download or unzip failure is reported through the page's own
                            // listener, and loading stops for this location.
                            if (!promotionPage.httpConnectorFactory.createHttpConnector().startDownload(promotionPage.skinUrl, skinDir)) {
                                successfulDownload = false;
                                Log.e("PromotionPage", "failed to download skin url");
                                promotionPage.listener.onPromotionLoadFailed(promotionPage.location);
                            } else if (!new ZipDecompress(skinBundleName, skinDir).unzip()) {
                                successfulDownload = false;
                                Log.e("PromotionPage", "failed to unzip skin's bundle");
                                promotionPage.listener.onPromotionLoadFailed(promotionPage.location);
                            }
                        }

                        if (successfulDownload) {
                            // A page with no ad units counts as a failed load even when its skin
                            // is in place.
                            if (promotionPage.adUnits.isEmpty()) {
                                successfulDownload = false;
                                promotionPage.listener.onPromotionLoadFailed(promotionPage.location);
                            }
                        }

                        if (successfulDownload) {
                            // The page was built with this object as its listener.
                            promotionPage.loadPromotion(type, false, null);
                        }
                    }
                }
            }
        }
        else
        {
            Log.v(TAG, "downloadPromotionPages:: will not continue - mWaitForRemote = " + this.waitForRemote + ", mEnabled = " + this.enabled);
        }
    }

    /**
     * Re-checks every loaded location on disk. Ones with missing files or a page that is not ready
     * are dropped through onPromotionLoadFailed, and the rest re-announce onLoaded. Unloaded
     * locations are then refreshed, with a remote fetch only when the session is new.
     */
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState)
    {
        Log.e(TAG, "PromotionPageImpl::onResume");

        HashSet<String> currentPromotionLocations;

        synchronized (this) {
            // A copy is iterated because onPromotionLoadFailed removes entries from the live set.
            currentPromotionLocations = new HashSet(this.loadedLocations);
        }

        for(String location : currentPromotionLocations)
        {
            boolean doesContentVerify = verifyPromotionPage(location);
            if(!doesContentVerify) {
                Log.e(TAG, "PromotionPageImpl::onResume promotion appears ready - " + location + " although resources for this location are missing. failing location.");
                this.onPromotionLoadFailed(location);
                continue;
            }

            PromotionPage promotionPage = (PromotionPage) promotionLocations.get(location);
            if(promotionPage == null || ! promotionPage.isReady())
            {
                this.onPromotionLoadFailed(location);
            }
            else
            {
                for( Stand.Listener listener : this.listeners ) {
                    listener.onLoaded();
                }
            }
        }

        boolean newSession = TTPSessionMgr.isNewSession(sessionState);
        this.refreshPromotionPages(newSession);
    }

    /**
     * A location passes only if its folder has index.html and every selected ad unit has its
     * creatives on disk. Unselected units are not checked, and a missing page fails at once.
     */
    public final boolean verifyPromotionPage(String location)
    {
        PromotionPage promotionPage = (PromotionPage) this.promotionLocations.get(location);
        if(promotionPage == null)
            return false;

        String locationPath = promotionPage.cacheDirPath + promotionPage.location;
        if(! promotionPage.fileUtils.isFileExist(locationPath + "/index.html")) {
            // if skin file doesn't exist - fail
            Log.e("PromotionPage", "skin files are missing - promotion page for location " + promotionPage.location + " does not verify.");
            return false;
        }

        // The lock on the page's ad unit list keeps it from changing during the scan.
        synchronized(promotionPage.adUnits) {
            // if any ad unit is missing a file - fail
            for (AdUnit adUnit : promotionPage.adUnits) {
                if(adUnit.selected && !adUnit.verifyCreativesOnDisk()) {
                    Log.e("PromotionPage", "adUnit - " + adUnit.adUnitId + " files are missing - promotion page for location " + promotionPage.location + " does not verify.");
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Builds the location folder and marks the location loaded. If the marker file named after the
     * skin's MD5 is missing, the folder is cleared, filled from skins/<md5>, and the marker is
     * written. Then content.json is saved from the page's JSON, the location is added to
     * loadedLocations, and the ETag is stored.
     */
    @Override
    public void onPromotionLoaded(String location)
    {
        Log.e(TAG, "PromotionPageImpl::onLocationLoaded - " + location);

        PromotionPage promotionPage = (PromotionPage) this.promotionLocations.get(location);
        if(promotionPage == null) {
            Log.e("PromotionPageImpl", "internal error - recieved onLocationLoaded for promotion page that is not in promotion page locations - " + location);
            for( Stand.Listener listener : this.listeners ) {
                listener.onFailLoading(location);
            }
            return;
        }

        // While the stand is shown, nothing changes: the loaded set is left alone and listeners
        // are not told.
        if( this.webView != null && this.webView.isDisplayed() && alreadyShown) {
            Log.v(TAG, "location already displayed. will not take any actions - " + location);
            return;
        }

        JSONObject json = promotionPage.toJson();
        if(json == null) {
            Log.e("PromotionPageImpl", "failed to create json object for location - " + location);
            for(Stand.Listener listener : this.listeners) {
                listener.onFailLoading(location);
            }
            return;
        }

        String jsonString = json.toString();
        if(jsonString == null) {
            Log.e("PromotionPageImpl", "failed to create json string for location - " + location);
            for(Stand.Listener listener : this.listeners) {
                listener.onFailLoading(location);
            }
            return;
        }

        boolean status = false;
        PromotionPage p = (PromotionPage)this.promotionLocations.get(location);
        if(p != null)
        {
            boolean constructedSuccessfully = true;

            String skinUrlMD5 = TTPUtils.md5(p.skinUrl);
            // The empty marker written below means this skin is already copied into the location
            // folder, so the copy is skipped.
            if( fileUtils.isFileExist(promoBaseDir + location + "/" + skinUrlMD5) ) {
                Log.v("PromotionPageImpl", "most current skin already exists in disk. will not download or change.");
            }
            else {
                // Clearing first keeps files of an older skin from mixing with the new one.
                fileUtils.clearDir(promoBaseDir + location);
                status = fileUtils.copyDirContent(promoBaseDir + "skins/" + skinUrlMD5, promoBaseDir + location);
                if(!status) {
                    Log.e("PromotionPageImpl", "failed to copy skin from skin folder to location folder.");
                    constructedSuccessfully = false;
                }
                else {
                    fileUtils.saveStringToFile(promoBaseDir + location + "/" + skinUrlMD5, "");
                }
            }

            if(constructedSuccessfully) {
                // The saved content.json is what downloadPromotionPages reads when no remote JSON
                // is available.
                status = fileUtils.saveStringToFile(promoBaseDir + location + "/content.json", jsonString);
                if(!status) {
                    Log.e("PromotionPageImpl", "failed to create content.json for location - " + location);
                    for(Stand.Listener listener : this.listeners) {
                        listener.onFailLoading(location);
                    }
                    return;
                }

                synchronized(this)
                {
                    loadedLocations.add(location);
                }

                // The location counts as loaded either way, but onLoaded is only sent while
                // online.
                if(this.connectivityManager.isConnectedToTheInternet()) {
                    for (Stand.Listener listener : this.listeners) {
                        listener.onLoaded();
                    }
                }

                String etag = (String)etags.get(location);
                // An empty or missing tag is not stored; a stored tag is removed from memory.
                if((etag != null) && !etag.isEmpty()
                    && localStorage != null) {
                    localStorage.setString("ETag-" + location, etag);
                    etags.remove(location);
                }
                return;
            }
        }
        else {
            Log.v("PromotionPageImpl", "unknown promotion type/location" + location);
        }

        // Reached when the skin copy failed or the page was missing from the map.
        Log.e("PromotionPageImpl", "failed to create location folder with skin - " + location);
        for(Stand.Listener listener : this.listeners) {
            listener.onFailLoading(location);
        }
    }

    /**
     * Removing the location makes isStandReady false until the location is built again.
     */
    @Override
    public void onPromotionLoadFailed(String location)
    {
        synchronized (this) {
            loadedLocations.remove(location);
        }

        for( Stand.Listener listener : this.listeners ) {
            listener.onFailLoading(location);
        }
    }

    @Override
    public void onImpression(String link) {
        Log.d("ImpressionSender", "ImpressionSender::sendImpression url: " + link);
        // Sent on the ImpressionSender's own executor, separate from the page-download thread.
        this.impressionSender.executor.execute(new ImpressionSendTask(this.impressionSender, link));
    }

    @Override
    public void onClick(String link) {
        sendUiInteractionEvent("Click");
    }

    @Override
    public void onRemoteConfigReady(JSONObject jsonObject) {
        if( jsonObject != null ) {
            // The default is the negation of the current value, so a missing key leaves enabled
            // unchanged. For example, when enabled is true, optBoolean returns false and enabled
            // stays true. Once disabled, it stays disabled until a config sets disableAds to
            // false.
            this.enabled = !jsonObject.optBoolean("disableAds", !this.enabled);
            if( !this.enabled ) {
                Log.v(TAG, "disabling due to remote configuration");
            }
        }

        // Downloads are allowed from here on, and a refresh with a remote fetch is queued at once.
        this.waitForRemote = false;

        refreshPromotionPages(true);
    }

    /**
     * Builds a uiInteraction event for the "moreApps" popup. "Impression" records the start time,
     * and "Close" adds the elapsed whole seconds and resets the timer.
     */
    public final void sendUiInteractionEvent(String action) {

        Log.d(TAG, "sendUiInteractionEvent: " + action);

        JSONObject obj = new JSONObject();

        try {
            obj.put("UIAction", action);
            obj.put("UILocation", "moreApps");
            obj.put("UIName", "promotionPage");
            obj.put("UIType", "Popup");

            if (action.equals("Impression")) {
                impressionStartTime = new DateTime().getMillis();
            } else if (action.equals("Close")) {
                long duration = 0;
                if (impressionStartTime != 0) {
                    long impressionCloseTime = new DateTime().getMillis();
                    long timeInMs = impressionCloseTime - impressionStartTime;
                    // Whole seconds, truncated: 12,750 ms gives 12. A Close with no prior
                    // Impression reports 0.
                    duration = timeInMs / 1000L; //we want the duration in seconds.
                }
                impressionStartTime = 0;
                obj.put("eventDuration", duration);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "sendUiInteractionEvent: " + action + " addedEvent=" + obj);
        if(this.analytics != null) {
            // Nothing is logged when no Analytics service was found.
            this.analytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "uiInteraction", obj, false, true);
        }
    }

    @Override
    public void onInstalledAppsUpdated() {
        // Iterates the map values without the object lock, re-filtering each page's ad units.
        for(Object obj : this.promotionLocations.values()) {
            PromotionPage promotionPage = (PromotionPage)obj;
            promotionPage.filterInstalledAdUnits();
        }
    }
}
