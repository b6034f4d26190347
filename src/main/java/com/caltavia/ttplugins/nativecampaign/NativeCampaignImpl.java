/*
 * Decides whether a native campaign video may be shown and which one, and keeps the campaign
 * configuration current. Setup reads services, prefers a cached config over the passed one, and
 * registers for remote config, no-ads purchase, consent and app lifecycle callbacks. Each new
 * session fetches a config from the server on a background thread and hands it to initialize,
 * which stores and caches it and loads its content into the video manager's active or pending map.
 * getProperties gates each show on the state flags and a show cadence. The shown, hidden and
 * clicked callbacks record interactions, and a close swaps pending videos in.
 */
package com.caltavia.ttplugins.nativecampaign;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.NativeCampaign;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.nativecampaign.android.AndroidNativeCampaignDelegate;
import com.caltavia.ttplugins.nativecampaign.unity.UnityNativeCampaignDelegate;

import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registering as these listeners lets the remote config, billing, video manager and privacy
 * services drive the state flags below.
 */
public class NativeCampaignImpl implements NativeCampaign,
        RemoteConfig.Listener,
        TTPNoAdsItemPurchased,
        NativeCampaignVideoManager.ManagerListener,
        PrivacySettings.Listener {

    private static final String TAG = "NativeCampaignImpl";

    /**
     * The last accepted config JSON is stored under this key, and setupWithConfig prefers it to
     * the config it is given.
     */
    private static final String LOCAL_STORAGE_KEY_CACHED_CONFIG_JSON = "nativeCampaignCachedConfig";

    /**
     * Used only when neither the config nor an earlier serverDomain value supplies a domain.
     */
    private static final String DEFAULT_SERVER_DOMAIN = "ttplugins.ttpsdk.info";

    public JSONObject config; // The active configuration set

    /**
     * Config parsed from the session download in onResume; it stays null until a download parses,
     * and it is applied by initialize() and onNewConfigSet.
     */
    public JSONObject remoteConfigJson;
    /**
     * True while config came from the cache or the constructor argument; initialize() reapplies
     * config only while this holds, and storing a new config clears it.
     */
    public boolean configIsLocal;

    // Video processor and manager
    public NativeCampaignVideoManager videoManager;

    // The callbacks
    public VideoEventListener callbacks;

    // The state

    public TTPSessionMgr sessionMgr;
    public TTPLocalStorage localStorage;
    public TTPHttpConnectorFactory httpConnectorFactory;
    public PopupNotifier popupNotifier;
    public TTPAppInfo appInfo;
    public PrivacySettings privacySettings;

    /**
     * Marks a show that was requested while nothing could be shown; nativeCampaignReadyStateChange
     * answers it once with onVideoClicked, and onShown clears it.
     */
    public boolean pendingShow;

    // The conditions
    public boolean enabled; // from ttp server config
    public boolean adsDisabled;
    public boolean remoteConfigPending; // true while DDNA remote config is enabled and not yet received
    public boolean consentPending; // true while the privacy consent is unknown
    public boolean noAdsPurchased;
    /**
     * Stops initialize from loading content twice in one session; onResume clears it when a new
     * session starts.
     */
    public boolean contentRequested;

    /**
     * Position in the show cadence, kept between 0 and showEveryXDisplays - 1; a report is
     * returned only at 0.
     */
    public int showCount;

    public String serverDomain;
    public boolean hideBanners;

    public int showEveryXDisplays;
    /**
     * getProperties returns null while the session number is below this value.
     */
    public int firstDisplayAtSession;

    public NativeCampaignImpl(TTPServiceManager.ServiceMap services, JSONObject base) {
        TTPConfiguration configService = services.getService(TTPConfiguration.class);
        JSONObject ttpConfig = configService.getConfiguration("nativeCampaign");

        NativeCampaignVideoManager videoMgr = new NativeCampaignVideoManager(services, this);

        TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        // The Unity delegate is chosen only when a Unity messenger service is registered;
        // otherwise callbacks go to the Android delegate.
        VideoEventListener listener = (unityMessenger != null) ? new UnityNativeCampaignDelegate(unityMessenger) : new AndroidNativeCampaignDelegate();

        setupWithConfig(services, videoMgr, ttpConfig, listener);

    }

    // Constructor taking its collaborators directly
    public NativeCampaignImpl(TTPServiceManager.ServiceMap services, JSONObject base, NativeCampaignVideoManager videoMgr, JSONObject ttpConfig, VideoEventListener listener) {
        setupWithConfig(services, videoMgr, ttpConfig, listener);
    }

    public final void updateConfigParameters() {
        Log.d(TAG,"updateConfigParameters start");

        this.showEveryXDisplays = this.config.optInt("showEveryXDisplays",1);
        // Zero is replaced because showCount is taken modulo this value; 1 lets every eligible
        // request show.
        if(showEveryXDisplays == 0){
            this.showEveryXDisplays = 1;
        }
        this.firstDisplayAtSession = this.config.optInt("firstDisplayAtSession", 0);

        Log.d(TAG,"updateConfigParameters mFirstDisplayAtSession " + this.firstDisplayAtSession);

        this.hideBanners = this.config.optBoolean("hideBanners",false);

        // A config "serverDomain" always wins. Without it, an earlier non-empty domain is kept,
        // and the default is used only when there is none.
        this.serverDomain = (this.serverDomain != null && !this.serverDomain .isEmpty()) ? this.config.optString("serverDomain",this.serverDomain ) : this.config.optString("serverDomain",DEFAULT_SERVER_DOMAIN);

        Log.d(TAG,"updateConfigParameters end");
    }

    public final void setupWithConfig(TTPServiceManager.ServiceMap services, NativeCampaignVideoManager videoMgr, JSONObject ttpConfig, VideoEventListener listener) {
        // Store state and initilase
        hideBanners = false;
        noAdsPurchased = false;
        showCount = 0;

        // Get services
        localStorage = services.getService(TTPLocalStorage.class);
        httpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
        RemoteConfig remoteConfig = services.getService(RemoteConfig.class);

        // ddna remote config integration
        remoteConfigPending = false;
        // Shows wait for remote config only when that service exists and is enabled;
        // onRemoteConfigReady clears the flag.
        if(remoteConfig != null && remoteConfig.isEnabled()){
            remoteConfigPending = true;
        }

        // popup notifier, session and app info
        popupNotifier = services.getService(PopupNotifier.class);
        sessionMgr = services.getService(TTPSessionMgr.class);
        appInfo = services.getService(TTPAppInfo.class);

        // Register for billing callbacks if billing services are available
        Billing billingService = services.getService(Billing.class);
        if (billingService != null) {
            // Reads the purchase state once; later changes arrive through noAdsPurchased.
            noAdsPurchased = billingService.isNoAdsItemPurchased();
        }

        // By default, we are not waiting for consent until someone asks for it
        consentPending = false;
        privacySettings = services.getService(PrivacySettings.class);
        if (privacySettings != null) {
            ConsentType consent = privacySettings.getConsent();
            // Only UNKNOWN consent blocks shows, until onConsentUpdate clears the flag.
            if (consent == ConsentType.UNKNOWN) {
                consentPending = true;
            }
        }

        // Callbacks
        callbacks = listener;

        // The video manager
        videoManager = videoMgr;

        // try to use cached config if possible.
        String cachedTtpConfigString = localStorage.getString(LOCAL_STORAGE_KEY_CACHED_CONFIG_JSON);
        // The cached JSON replaces ttpConfig only if it parses; an unparsable cache is printed and
        // ignored.
        if(cachedTtpConfigString != null) {
            JSONObject localTtpConfig = null;

            try {
                localTtpConfig = new JSONObject(cachedTtpConfigString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (localTtpConfig != null) {
                ttpConfig = localTtpConfig;
            }
        }

        Log.d(TAG, "setupWithConfig " + (ttpConfig != null ? ttpConfig.toString(): "empty"));
        this.config = ttpConfig;
        this.remoteConfigJson = null;
        // Marking the config as local lets initialize() reapply it once the manager reports
        // initialized.
        configIsLocal = true;

        // let's set the enabled flag from the local configuration.
        this.enabled = ttpConfig.optBoolean("enable",true);

        updateConfigParameters(); // this must be called after the config was read and set

        // Registered last, so a setup that fails on a missing config leaves no listener behind.
        if (remoteConfigPending) {
            remoteConfig.addListener(this);
        }
        if (billingService != null) {
            // we want to reflect changes in purchase state too so register
            billingService.registerNoAdsItemPurchasedListener(this);
        }
        if (privacySettings != null) {
            privacySettings.addListener(this);
        }
        // Resume events are forwarded to onResume, which starts the per-session config fetch.
        services.getService(TTPAppLifeCycleMgr.class).register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
                NativeCampaignImpl.this.onResume(sessionState);
            }
        });

        Log.d(TAG,"Native Campaign service has started");
    }

    @Override
    public String getProperties(String placementId) {
        // Passing true makes this call advance the show cadence and lets it set pendingShow.
        return this.getProperties(placementId,true);
    }

    public String getProperties(String placementId, boolean forShowing)
    {
        // Locking on this keeps concurrent callers from interleaving the flag checks and the
        // showCount update.
        synchronized (this)
        {
            // We are explicitly disabled, do not return anything for show
            boolean disabled = !enabled || adsDisabled || noAdsPurchased;
            if (disabled) {
                Log.e(TAG, "NativeCampaignImpl::getPath - service is explicitly disabled. No ad purchased: " + noAdsPurchased + ".. disable ads(ddna): " + adsDisabled + " enabled(ttp server): " + enabled);

                return null;
            }

            long sessionNumber = sessionMgr.getSessionNumber();
            if(sessionNumber < firstDisplayAtSession){
                Log.d(TAG, "TTPNativeCampaignImpl::getProperties - return nil: session number is:" + sessionNumber + "and firstDisplayAtSession is: " + firstDisplayAtSession);
                return null;
            }

            // if we are waiting for userEvent or privacy-consent then return nil and wait for request from remote or callback on privacy-consent change so we can show it
            if (remoteConfigPending || consentPending) {

                if(forShowing){
                    // I'm in the process of getting data, I should wait for the user event or consent listener to finish
                    this.pendingShow = true;
                }

                Log.d(TAG, "TTPNativeCampaignImpl::getProperties - return nil: waiting for remote. Will attempt show when finish loading from remote ddna/ttp server.");
                return null;
            }

            // Choose the video to show
            NativeCampaignVideoManager mgr = videoManager;
            VideoChooser chooser = mgr.chooser;

            // The chooser picks only among the active videos, never the pending ones.
            String videoId = chooser.chooseShowVideo(mgr.buildVideosJson(mgr.activeVideos));
            if (videoId == null) {
                if(forShowing){
                    this.pendingShow = true;
                }

                Log.e(TAG, "NativeCampaignImpl::getPath - video chooser did not return video");
                return null;
            }

            // Get the config
            JSONObject report = videoManager.showVideo(placementId,videoId);
            if (report != null) {
                // With showEveryXDisplays 3, showing calls see showCount 0, 1, 2, 0, so the report
                // is returned on the first call and then on every third; isReady calls leave the
                // count unchanged.
                if(showCount == 0){
                    if(forShowing){
                        showCount = (showCount + 1) % showEveryXDisplays;
                    }
                    Log.e(TAG, "NativeCampaignImpl::getProperties - returned: " + report.toString());

                    return report.toString();
                }
                else{
                    Log.d(TAG, "TTPNativeCampaignImpl::getProperties - showEveryXDisplays is" + showEveryXDisplays + ", and the current show count is: " + showCount);
                    if(forShowing){
                        showCount = (showCount + 1) % showEveryXDisplays;
                    }
                }
            }
            // Reached when showVideo gives no report or when the cadence skips this request.
            return null;
        }
    }

    public void initialize(){
        Log.d(TAG, "initialize start mConfigIsLocal: " + (configIsLocal ? "true" : "false"));
        // The local config is reapplied only while it is still local and the manager reports
        // initialized; a fetched config is applied afterwards, so it is the last one applied.
        if(configIsLocal && videoManager.initialized) {
            initialize(config,true);
        }

        if(remoteConfigJson != null) {
            initialize(remoteConfigJson,false);
        }

        Log.d(TAG, "initialize end");
    }

    public void initialize(JSONObject ttpConfig, boolean configIsLocal){
        Log.d(TAG, "initialize with config " + (ttpConfig != null ? ttpConfig.toString() : "empty"));

        boolean sameObject = TTPUtils.compareJsons(config, ttpConfig);

        // An unchanged config is ignored while the manager reports not initialized.
        if(sameObject && !videoManager.initialized) {
            return;
        }

        // Only a remote config that differs from the active one sets enableRead for the videos it
        // creates.
        boolean enableRead = !sameObject && !configIsLocal;

        boolean wasEnabled = enabled;
        // Is now enabled?
        enabled = ttpConfig.optBoolean("enable", true);

        // Store the new config when disabled or when just re-enabled
        if (!enabled || (enabled && !wasEnabled)) {
            Log.d(TAG, "initialize with config call setNewConfig");
            Log.d(TAG, "setNewConfig " + ttpConfig.toString());
            this.config = ttpConfig;
            this.configIsLocal = false;

            if (localStorage != null) {
                localStorage.setString(LOCAL_STORAGE_KEY_CACHED_CONFIG_JSON, ttpConfig.toString());
            }

            updateConfigParameters();
            if(!enabled && wasEnabled){
                // Listeners hear onVideoFinished only on the enabled-to-disabled transition.
                callbacks.onVideoFinished();
            }
        }

        if (!(!enabled || adsDisabled || noAdsPurchased)) {

            // Content is loaded only after remote config has arrived, and at most once per
            // session.
            if(!remoteConfigPending && !contentRequested) {

                NativeCampaignVideoManager mgr = videoManager;
                // Remember that content was requested in this session
                if (!mgr.initialized) {
                    contentRequested = true;
                }

                // Get the content array
                JSONArray contentArray = ttpConfig.optJSONArray("content");
                if (contentArray == null) {
                    Log.e("NativeCampaignVideoMgr", "NativeCampaignVideoMgr::setConfig no content configured");
                } else {
                    // Captured before the locked block, because the first branch sets initialized
                    // to false.
                    boolean firstLoad = mgr.initialized;
                    // Locks the manager while its video maps are filled.
                    synchronized (mgr) {
                        if (mgr.initialized) {
                            // The first configuration fills the active videos directly
                            for (int i = 0; i < contentArray.length(); i++) {
                                try {
                                    JSONObject videoJson = contentArray.getJSONObject(i);
                                    NativeCampaignVideo video = new NativeCampaignVideo(mgr.serviceMap, videoJson, enableRead);
                                    // Keys are video ids, so a repeated id keeps the later entry;
                                    // an entry that fails to parse is logged and skipped.
                                    mgr.activeVideos.put(video.videoId, video);
                                } catch (JSONException e) {
                                    Log.e("NativeCampaignVideoMgr", "failed to parse json for video. exception - " + e.getMessage());
                                }
                            }
                            mgr.initialized = false;
                        } else {
                            // Later configurations wait in the pending videos
                            for (int i = 0; i < contentArray.length(); i++) {
                                try {
                                    JSONObject videoJson = contentArray.getJSONObject(i);
                                    NativeCampaignVideo video = new NativeCampaignVideo(mgr.serviceMap, videoJson, enableRead);
                                    mgr.pendingVideos.put(video.videoId, video);
                                } catch (JSONException e) {
                                    Log.e("NativeCampaignVideoMgr", "failed to parse json for video. exception - " + e.getMessage());
                                }
                            }
                        }
                    }

                    // The manager is told 2 after the active map is filled and 1 after the pending
                    // map is filled.
                    if (firstLoad) {
                        mgr.onVideosStateChange(2);
                    } else {
                        mgr.onVideosStateChange(1);
                    }
                }

                Log.d(TAG,"Native Campaign service was initialized with videos-array");
            }
        }
    }

    @Override
    public boolean isReady(String placement)
    {
        // Passing false checks readiness without advancing the cadence or setting pendingShow.
        String path = getProperties(placement,false);
        return path != null;
    }

    public void nativeCampaignReadyStateChange()
    {
        // The null placement is passed straight on as the placement id for this readiness check.
        if (isReady(null))
        {
            // Fire off the event
            callbacks.onVideoStarted();

            Log.d(TAG,"Native Campaign ready to show");

            // A show requested earlier while not ready is answered here with the click callback,
            // once.
            if (pendingShow) {
                // The flag is cleared before the callback, so a later readiness change does not
                // answer the same request twice.
                pendingShow = false;
                callbacks.onVideoClicked();
            }
        }
    }

    @Override
    public void noAdsPurchased(boolean purchased)
    {
        boolean original = noAdsPurchased;
        noAdsPurchased = purchased;

        // Only a false-to-true purchase change ends a video; a refund only clears the flag.
        if (!original && purchased)
        {
            callbacks.onVideoFinished();
        }
    }

    @Override
    public void onClicked(String placementId) {
        if (videoManager != null) {
            // The video is found by placement, so a click with no shown video there does nothing.
            NativeCampaignVideo video = videoManager.findShownVideo(placementId);

            if (video != null) {
                video.clickCount++;

                // The click count is persisted per video under "click_" plus the video id.
                video.localStorage.setLong("click_" + video.videoId, video.clickCount);
                video.logInteraction("Click");

                // Open the advertised app on the UI thread
                video.appInfo.getActivity().runOnUiThread(new OpenAppTask(video));

                videoManager.onVideosStateChange(2);
            }
        }
    }

    @Override
    public void onConsentUpdate() {
        // Only the flag changes; the next getProperties call sees the new value.
        consentPending = false;
    }

    @Override
    public void onHidden(String placementId) {
        NativeCampaignVideoManager mgr = videoManager;

        if (mgr != null) {
            NativeCampaignVideo video = mgr.findShownVideo(placementId);

            if (video != null) {
                // If was active, log close
                if (video.wasShown) {
                    video.logInteraction("Close");
                }

                video.wasShown = false;
                // showing is cleared first, so the swap below depends only on pendingSwitch and on
                // the chooser finding a pending video.
                mgr.showing = false;

                // Update the config if there is a pending swap
                if (mgr.chooser.chooseShowVideo(mgr.buildVideosJson(mgr.pendingVideos)) != null) {
                    if (!mgr.showing && mgr.pendingSwitch) {
                        Log.d("NativeCampaignVideoMgr","Updating config, updateConfigurationOnVideoEnd");

                        // Swap
                        Map<String, NativeCampaignVideo> temp = mgr.activeVideos;
                        mgr.activeVideos = mgr.pendingVideos;
                        mgr.pendingVideos = temp;
                        temp.clear();

                        // Check if ready
                        mgr.updateReadiness();

                        // All done with switch
                        mgr.pendingSwitch = false;
                    }
                }
            }
        }

        // Resumes the popups that onShown paused under the same caller name.
        if(hideBanners && popupNotifier != null){
            popupNotifier.requestPopupAction(PopupNotifier.Action.RESUME,this.getClass().getSimpleName());
        }
    }

    @Override
    public void onNewConfigSet() {
        Log.d(TAG,"onNewConfigSet call setNewConfig " + (remoteConfigJson != null ? remoteConfigJson.toString(): "empty"));
        JSONObject ttpConfig = remoteConfigJson;
        Log.d(TAG,"setNewConfig " + (ttpConfig != null ? ttpConfig.toString(): "empty"));

        // With no downloaded config, the active config stays unchanged.
        if(ttpConfig != null) {
            this.config = ttpConfig;
            this.configIsLocal = false;

            if (localStorage != null) {
                localStorage.setString(LOCAL_STORAGE_KEY_CACHED_CONFIG_JSON, ttpConfig.toString());
            }

            updateConfigParameters();
        }
    }

    @Override
    public void onRemoteConfigReady(JSONObject remoteConfig) {

        remoteConfigPending = false;

        if(remoteConfig != null) {
            // A missing "disableAds" keeps the previous value.
            adsDisabled = remoteConfig.optBoolean("disableAds",adsDisabled);

            if(adsDisabled){
                Log.e(TAG, "NativeCampaignImpl:: native campaign was disabled because of remote config (DDNA).");
                // Returning here skips initialize, so no content is loaded while ads are disabled.
                return;
            }
            Log.d(TAG,"call initialize 4");
        }
        else{
            Log.d(TAG,"call initialize 5");
        }

        // if remoteConfig is null then try to use existing cached values.
        initialize();
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {

        // Only a new session resets the cadence and the content guard and fetches a fresh config.
        if (TTPSessionMgr.isNewSession(sessionState)) {
            this.showCount = 0;
            this.contentRequested = false;

            // The URL is the configured server domain followed by "/native-campaign/google/" and
            // the app id.
            final String url = this.serverDomain + "/native-campaign/google/" + this.appInfo.getAppId();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String responseStr = httpConnectorFactory.createHttpConnector().startDownload(url,10 * 1000);

                    JSONObject newConfigJson = null;
                    if(responseStr != null) {
                        try {
                            newConfigJson = new JSONObject(responseStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A parsed response becomes remoteConfigJson before initialize() runs, so
                        // it is applied after the local config.
                        if (newConfigJson != null) {
                            Log.d(TAG,"TTPNativeCampaignImpl::new session - got new native campaign config: " + newConfigJson.toString());
                            remoteConfigJson = newConfigJson;
                            Log.d(TAG,"call initialize 1");
                            NativeCampaignImpl.this.initialize();
                        }
                        else if((sessionState == TTPSessionMgr.SessionState.APP_START || videoManager.initialized)){
                            Log.d(TAG,"call initialize 2");
                            NativeCampaignImpl.this.initialize();
                        }
                    }
                    else if((sessionState == TTPSessionMgr.SessionState.APP_START || videoManager.initialized)){
                        Log.d(TAG,"call initialize 3");
                        NativeCampaignImpl.this.initialize();
                    }
                }
            };

            // Each new session starts its own thread, so the download stays off the resume
            // callback's thread.
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    @Override
    public void onShown(String placementId, String videoId) {
        // A show answers the pending request.
        pendingShow = false;

        NativeCampaignVideoManager mgr = videoManager;
        if (mgr != null) {
            // The video is looked up by id in the active videos, not by placement as in onClicked
            // and onHidden.
            NativeCampaignVideo video = videoManager.findVideo(videoId, videoManager.activeVideos);

            if (video != null) {
                // A video already marked as shown is logged and not counted again.
                if (video.wasShown) {
                    Log.e("NativeCampaignVideo", "showLocation::show failed, video already shown");
                } else {
                    video.wasShown = true;

                    // Increment and save seen state
                    video.displayCount++;

                    video.lastSeen = new DateTime().getMillis() / 1000L; // seconds since epoch

                    // Display count and last-seen time are persisted under "display_" and
                    // "lastSeen_" keys per video id.
                    video.localStorage.setLong("display_" + video.videoId, video.displayCount);
                    video.localStorage.setLong("lastSeen_" + video.videoId, video.lastSeen);

                    // Send AppsFlyer event
                    if (video.impressionUrl != null) {
                        // The impression URL gets the tracking parameters added and is sent on a
                        // new thread.
                        String targetUrl = video.appendTrackingParams(video.impressionUrl);
                        (new Thread(new AppsFlyerImpressionTask(video, targetUrl))).start();
                    }

                    // Log
                    video.logInteraction("Impression");
                }

                // These run even when the video was already marked as shown.
                videoManager.onVideosStateChange(2);
                videoManager.showing = true;
            }
        }

        // pause popups while the video is shown if "hideBanners" is enabled
        if(hideBanners && popupNotifier != null){
            // Pauses popups under this class's simple name; onHidden resumes them under the same
            // name.
            popupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE,this.getClass().getSimpleName());
        }
    }

    @Override
    public void onVideoMgrReady(boolean wasChanged) {
        // Readiness is rechecked only when the manager reports a change.
        if (wasChanged)
        {
            // The manager might have become ready, check and fire event if so
            nativeCampaignReadyStateChange();
        }
    }
}
