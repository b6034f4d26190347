/*
 * Builds and holds the plugin's service registry: setup reads the configuration, fills a
 * ServiceMap with core helpers, then loads each optional module by reflection from a fixed class
 * name and registers it under one or more interface keys. Every module is constructed with the
 * same ServiceMap and the same global JSON config, so a module's constructor can only find
 * services registered before it, which makes the order of registration in setup and
 * setupExternalServices significant. After the modules load, setup logs an initialization
 * analytics event, starts one thread per setup listener and then tells TTPStartup that it is done.
 * Most remaining public methods are thin lookups into the map and work only after setup has
 * created it.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPPopupNotifier;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.houseinterstitial.TTPHouseInterstitialFactory;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.common.testmode.TTPConfigurationTestMode;
import com.caltavia.ttplugins.core.cpe.TTPCpeEventManager;
import com.caltavia.ttplugins.core.interfaces.Adjust;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;
import com.caltavia.ttplugins.core.interfaces.CrashTool;
import com.caltavia.ttplugins.core.interfaces.CrossDevicePersistency;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.Facebook;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.NativeCampaign;
import com.caltavia.ttplugins.core.interfaces.OpenAds;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.PushNotifications;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.RewardedInterstitials;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.caltavia.ttplugins.core.interfaces.Stand;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.rateus.TTPRateUs;
import com.caltavia.ttplugins.core.revenueTracker.TTPRevenueTracker;
import com.caltavia.ttplugins.core.stopwatch.Stopwatch;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPServiceManager implements TTPService {
    private static final String TAG = "TTPServiceManager";
    private static final String TT_VERSION_VAL = "5.8.0.467";
    /**
     * Property name under which getTTPVersion's value is sent in the initialization analytics
     * event.
     */
    public final static String TT_VERSION_KEY = "ttPluginsVersion";

    /**
     * Created fresh in setup, so addSetupListener before setup throws; only listeners added while
     * setup is running are notified, because notifyFinishedSetup runs once at its end.
     */
    private List<TTPSetupListener> mSetupListeners;
    /**
     * Chosen in setup as either the test-mode or the normal configuration; getConfiguration reads
     * sections from it directly.
     */
    private TTPConfiguration mTtpConfiguration;
    /**
     * The "global" configuration section, or an empty object if it is missing; the same JSONObject
     * reference is handed to every reflectively built module, so a change made to it is seen by
     * all of them.
     */
    private JSONObject mConfig;
    private TTPRateUs mTTPRateUs;
    /**
     * Registry shared with every module; null until setup runs, so the getters below throw a
     * NullPointerException if called earlier.
     */
    private ServiceMap mServiceMap;

    /**
     * Fully qualified names of optional modules. A module whose class is not on the classpath is
     * skipped and its interface key stays absent, so callers of the getters must handle null.
     */
    private class ClassPaths {
        static final String OUR_BUNDLE_ID = "com.caltavia.ttplugins";
        static final String ANALYTICS = OUR_BUNDLE_ID + ".analytics.TTPAnalytics";
        static final String PUSH_NOTIFICATIONS = OUR_BUNDLE_ID + ".pushnotifications.TTPPushNotificationsImpl";
        static final String REMOTE_CONFIG = OUR_BUNDLE_ID + ".remoteconfig.TTPRemoteConfig";
        static final String CRASH_TOOL = OUR_BUNDLE_ID + ".crashtool.TTPCrashToolImpl";
        static final String AD_MANAGER = OUR_BUNDLE_ID + ".adsmanager.TTPAdsManagerImpl";
        static final String ADJUST = OUR_BUNDLE_ID + ".adjust.TTPAdjustImpl";
        static final String PRIVACY_SETTINGS = OUR_BUNDLE_ID + ".privacysettings.TTPPrivacySettings";
        static final String BILLING = OUR_BUNDLE_ID + ".billing.TTPBilling";
        static final String APPSFLYER = OUR_BUNDLE_ID + ".appsflyer.TTPAppsFlyerImpl";
        static final String POPUP_MGR = OUR_BUNDLE_ID + ".popupmgr.TTPPopupsMgrImpl";
        static final String ELEPHANT = OUR_BUNDLE_ID + ".elephant.TTPElephantImpl";
        static final String AD_PROVIDER = OUR_BUNDLE_ID + ".adproviders.TTPAdProviderImpl";
        static final String BANNERS = OUR_BUNDLE_ID + ".banners.TTPBanners";
        static final String REWARDED_ADS = OUR_BUNDLE_ID + ".rewardedads.TTPRewardedAdsServiceImpl";
        static final String INTERSTITIALS = OUR_BUNDLE_ID + ".interstitials.TTPInterstitialImpl";
        static final String OPEN_ADS = OUR_BUNDLE_ID + ".openads.TTPOpenAdsImpl";
        static final String REWARDED_INTERSTITIALS = OUR_BUNDLE_ID + ".rewardedinterstitials.TTPRewardedInterstitialsImpl";
        static final String PROMOTION = OUR_BUNDLE_ID + ".promotion.PromotionPageImpl";
        static final String CROSS_PROMOTION = OUR_BUNDLE_ID + ".crosspromotion.TTPCrossPromotionImpl";
        static final String NATIVE_CAMPAIGN = OUR_BUNDLE_ID + ".nativecampaign.NativeCampaignImpl";
        static final String UNITY_MESSENGER = OUR_BUNDLE_ID + ".unity.TTPUnityMessengerImpl";
        static final String GOOGLE_PLAY_GAMES = OUR_BUNDLE_ID + ".gpg.TTPGoogleSignInService";
        static final String SOCIAL = OUR_BUNDLE_ID + ".social.TTPSocial";
        static final String CROSS_DEVICE_PERSISTENCY = OUR_BUNDLE_ID + ".crossdevicepersistency.TTPCrossDevicePersistencyImpl";
        static final String FACEBOOK = OUR_BUNDLE_ID + ".facebook.TTPFacebookImpl";
        static final String ECPM_SERVICE = OUR_BUNDLE_ID + ".ecpm.TTPEcpmService";
    }

    /**
     * Loads className reflectively and calls its (ServiceMap, JSONObject) constructor with the
     * current mServiceMap and mConfig. Returns null when the class is missing, lacks that
     * constructor, or its constructor throws or cannot be invoked; an IllegalArgumentException is
     * logged and rethrown instead. The cast to E is unchecked, so a class that does not implement
     * the caller's expected type fails with a ClassCastException at the caller's assignment, not
     * here.
     */
    @SuppressWarnings("unchecked")
    private <E> E getInstanceForClassName(String className) {
        // The start and finish breadcrumbs bracket each module's construction; a start without a
        // matching finish marks the module whose constructor failed.
        TTPBreadCrumbs.writeBreadCrumb("TTPModuleInit: start: " + className);

        Class<?> c;
        try {
            // A missing class is logged only at info level because each module here is optional.
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
            return null;
        }

        Constructor<?> ctor;
        try {
            // The constructor may be non-public; setAccessible lets newInstance call it anyway.
            ctor = c.getDeclaredConstructor(ServiceMap.class, JSONObject.class);
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        }

        Object object;
        try {
            // Exceptions thrown inside the module's constructor arrive wrapped in
            // InvocationTargetException and turn into a null result.
            object = ctor.newInstance(mServiceMap, mConfig);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return null;
        } catch (java.lang.InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        }
        // Written only on success, after the object has been constructed.
        TTPBreadCrumbs.writeBreadCrumb("TTPModuleInitFinished: " + className);
        return (E) object;
    }

    /**
     * Gets TT Version
     *
     * @return String
     */
    public static String getTTPVersion() {
        return TT_VERSION_VAL;
    }

    /**
     * Converts total device memory to whole gigabytes using 10^9 bytes per GB and rounding to the
     * nearest integer; for example 3,900,000,000 bytes gives 3.9, which rounds to 4, and
     * 1,400,000,000 bytes gives 1.
     */
    private int getTotalDeviceRamInGB(Context ctx) {
        ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return (int) (Math.round(memInfo.totalMem / 1000000000.0));
    }

    /**
     * Starts one new thread per listener, so the listeners run concurrently, off the caller's
     * thread and in no guaranteed order; setup may return and call TTPStartup before any of them
     * finishes.
     */
    private void notifyFinishedSetup() {
        for (final TTPSetupListener listener : mSetupListeners) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onSetupComplete(mServiceMap);
                }
            }).start();
        }
    }

    /**
     * Registering on the Application delivers lifecycle events for every activity of the app, not
     * just the one passed in, to the lifecycle manager and messenger.
     */
    private void setActivityCallbacks(Activity activity, TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger unityMessenger) {
        Log.d(TAG, "setActivityCallbacks::");
        activity.getApplication().registerActivityLifecycleCallbacks(new TTPActivityLifecycleCallbacks(activity, appLifeCycleMgr, unityMessenger));
    }

    /**
     * Returns Modules version
     */
    public String getPackageInfo() {
        // Lists one line per registered object that implements TTPService, for example "Service -
        // TTPServiceManager, Version - " followed by that service's version; the order follows the
        // HashMap and is unspecified.
        StringBuilder packagesInfo = new StringBuilder();

        // The map's values include one entry per key, so an object registered under two keys, such
        // as the analytics module under Analytics and RemoteFetcher, is listed once per key.
        Collection<Object> services = mServiceMap.services();

        for (Object service : services) {
            if (service instanceof TTPService) {
                packagesInfo.append("Service -  ").append(service.getClass().getSimpleName()).append(", Version - ").append(((TTPService) service).getServiceVersion()).append("\n");
            }
        }
        return packagesInfo.toString();
    }

    /**
     * Creates and registers each optional module in a fixed order. Because each constructor
     * receives mServiceMap, a module can look up only the core services from setup and the modules
     * above it; moving a block changes what later constructors can see.
     */
    private void setupExternalServices() {
        // Loaded first, so its constructor sees only the core services registered in setup.
        CrashTool crashTool = getInstanceForClassName(ClassPaths.CRASH_TOOL);
        if (null != crashTool) {
            mServiceMap.put(CrashTool.class, crashTool);
        }

        // One analytics object serves both the Analytics and the RemoteFetcher keys.
        Analytics analytics = getInstanceForClassName(ClassPaths.ANALYTICS);
        if (null != analytics) {
            mServiceMap.put(Analytics.class, analytics);
            mServiceMap.put(RemoteFetcher.class, analytics);
        }

        // On creation it is handed the extras of the intent that started the app's activity;
        // TTPAppInfo is registered in setup before this runs, so the check normally passes.
        PushNotifications pushNotifications  = getInstanceForClassName(ClassPaths.PUSH_NOTIFICATIONS);
        if (null != pushNotifications) {
            mServiceMap.put(PushNotifications.class, pushNotifications);
            TTPAppInfo appInfo = mServiceMap.getService(TTPAppInfo.class);
            if (appInfo != null) {
                Intent intent = appInfo.getActivity().getIntent();
                pushNotifications.processOnStart(intent.getExtras());
            }
        }

        // The privacy settings module is also registered as the TTIDProvider.
        PrivacySettings userConsentService = getInstanceForClassName(ClassPaths.PRIVACY_SETTINGS);
        if (null != userConsentService) {
            mServiceMap.put(PrivacySettings.class, userConsentService);
            mServiceMap.put(TTIDProvider.class, userConsentService);
        }

        // Without a remote config module the Unity core delegate is still called, with null, so it
        // gets an update even when no remote values exist.
        RemoteConfig remoteConfig = getInstanceForClassName(ClassPaths.REMOTE_CONFIG);
        if (null != remoteConfig) {
            mServiceMap.put(RemoteConfig.class, remoteConfig);
        } else {
            TTPUnityCoreDelegate unityCoreDelegate = mServiceMap.getService(TTPUnityCoreDelegate.class);
            if (null != unityCoreDelegate) {
                unityCoreDelegate.onRemoteConfigUpdate(null);
            }
        }

        ECPMService ecpmService = getInstanceForClassName(ClassPaths.ECPM_SERVICE);
        if (null != ecpmService) {
            mServiceMap.put(ECPMService.class, ecpmService);
        }

        // Registered before the ad-format modules below so their constructors can look up the ads
        // manager.
        TTPAdsManager adsManager = getInstanceForClassName(ClassPaths.AD_MANAGER);
        if (null != adsManager) {
            mServiceMap.put(TTPAdsManager.class, adsManager);
        }

        // When the Adjust module exists it also fills the AppsFlyer key and the AppsFlyer module
        // is never loaded; AppsFlyer is tried only as a fallback.
        Adjust adjustService = getInstanceForClassName(ClassPaths.ADJUST);
        if (null != adjustService) {
            mServiceMap.put(Adjust.class, adjustService);
            mServiceMap.put(AppsFlyer.class, adjustService);
        } else {
            AppsFlyer appsFlyerService = getInstanceForClassName(ClassPaths.APPSFLYER);
            if (null != appsFlyerService) {
                mServiceMap.put(AppsFlyer.class, appsFlyerService);
            }
        }

        Billing billingService = getInstanceForClassName(ClassPaths.BILLING);
        if (null != billingService) {
            mServiceMap.put(Billing.class, billingService);
        }

        PopupMgr popupMgrService = getInstanceForClassName(ClassPaths.POPUP_MGR);
        if (null != popupMgrService) {
            mServiceMap.put(PopupMgr.class, popupMgrService);
        }

        Elephant elephantService = getInstanceForClassName(ClassPaths.ELEPHANT);
        if (null != elephantService) {
            mServiceMap.put(Elephant.class, elephantService);
        }

        TTPAdProvider adProvider = getInstanceForClassName(ClassPaths.AD_PROVIDER);
        if (null != adProvider) {
            mServiceMap.put(TTPAdProvider.class, adProvider);
        }

        Banners bannerService = getInstanceForClassName(ClassPaths.BANNERS);
        if (null != bannerService) {
            mServiceMap.put(Banners.class, bannerService);
        }

        // The rewarded ads module is also registered as TTPInterBackfillAdListener.
        RewardedAds rewardedAdsService = getInstanceForClassName(ClassPaths.REWARDED_ADS);
        if (null != rewardedAdsService) {
            mServiceMap.put(RewardedAds.class, rewardedAdsService);
            mServiceMap.put(TTPInterBackfillAdListener.class, rewardedAdsService);
        }

        Interstitials interstitialService = getInstanceForClassName(ClassPaths.INTERSTITIALS);
        if (null != interstitialService) {
            mServiceMap.put(Interstitials.class, interstitialService);
        }

        // Rewarded ads are built before interstitials, so they cannot find the interstitial
        // service during construction; the link is made here once both exist.
        if (null != interstitialService && null != rewardedAdsService) {
            rewardedAdsService.setInterstitialService(interstitialService);
        }
        OpenAds openAdsService = getInstanceForClassName(ClassPaths.OPEN_ADS);
        if (null != openAdsService) {
            mServiceMap.put(OpenAds.class, openAdsService);
        }
        RewardedInterstitials rewardedInterstitials = getInstanceForClassName(ClassPaths.REWARDED_INTERSTITIALS);
        if (null != rewardedInterstitials) {
            mServiceMap.put(RewardedInterstitials.class, rewardedInterstitials);
        }
        Stand promotionService = getInstanceForClassName(ClassPaths.PROMOTION);
        if (null != promotionService) {
            mServiceMap.put(Stand.class, promotionService);
        }
        CrossPromotion crossPromotionService = getInstanceForClassName(ClassPaths.CROSS_PROMOTION);
        if (null != crossPromotionService) {
            mServiceMap.put(CrossPromotion.class, crossPromotionService);
        }
        NativeCampaign nativeCampaignService = getInstanceForClassName(ClassPaths.NATIVE_CAMPAIGN);
        if (null != nativeCampaignService) {
            mServiceMap.put(NativeCampaign.class, nativeCampaignService);
        }
        GooglePlayGames googlePlayGamesService = getInstanceForClassName(ClassPaths.GOOGLE_PLAY_GAMES);
        if (null != googlePlayGamesService) {
            mServiceMap.put(GooglePlayGames.class, googlePlayGamesService);
        }
        Social socialService = getInstanceForClassName(ClassPaths.SOCIAL);
        if (null != socialService) {
            mServiceMap.put(Social.class, socialService);
        }
        CrossDevicePersistency crossDevicePersistencyService = getInstanceForClassName(ClassPaths.CROSS_DEVICE_PERSISTENCY);
        if (null != crossDevicePersistencyService) {
            mServiceMap.put(CrossDevicePersistency.class, crossDevicePersistencyService);
        }
        Facebook facebookService = getInstanceForClassName(ClassPaths.FACEBOOK);
        if (null != facebookService) {
            mServiceMap.put(Facebook.class, facebookService);
        }
    }

    /**
     * Shows the in app review.
     */
    public void ShowInAppReview() {
        // mTTPRateUs is created in setup, so this requires setup to have run.
        mTTPRateUs.CheckAndShowRateUs();
    }

    /**
     * Listeners are notified only at the end of setup; see mSetupListeners for when adding one has
     * effect.
     */
    public void addSetupListener(TTPSetupListener listener) {
        mSetupListeners.add(listener);
    }

    /**
     * Returns current activity - App activity.
     *
     * @return {@link Activity}
     */
    public Activity getActivity() {
        // Throws if TTPAppInfo is not registered, unlike the other getters, which return null for
        // a missing service.
        return mServiceMap.getService(TTPAppInfo.class).getActivity();
    }

    /**
     * Gets {@link Adjust} instance.
     *
     * @return {@link Adjust}
     */
    public Adjust getAdjust() {
        return mServiceMap.getService(Adjust.class);
    }

    /**
     * Gets {@link Analytics} instance.
     *
     * @return {@link Analytics}
     */
    public Analytics getAnalytics() {
        return mServiceMap.getService(Analytics.class);
    }

    /**
     * Gets TTPAppLifeCycleMgr instance.
     *
     * @return TTPAppLifeCycleMgr
     */
    public TTPAppLifeCycleMgr getAppLifeCycleMgr() {
        return mServiceMap.getService(TTPAppLifeCycleMgr.class);
    }

    /**
     * Gets {@link AppsFlyer} instance.
     *
     * @return {@link AppsFlyer}
     */
    public AppsFlyer getAppsFlyer() {
        return mServiceMap.getService(AppsFlyer.class);
    }

    /**
     * Gets {@link Banners} instance
     *
     * @return {@link Banners}
     */
    public Banners getBanners() {
        return mServiceMap.getService(Banners.class);
    }

    /**
     * Gets {@link Billing} instance.
     *
     * @return {@link Billing}
     */
    public Billing getBilling() {
        return mServiceMap.getService(Billing.class);
    }

    /**
     * Same lookup as getCrossDevicePersistency.
     */
    public CrossDevicePersistency getCDP() {
        return mServiceMap.getService(CrossDevicePersistency.class);
    }

    /**
     * Reads directly from the configuration chosen in setup rather than through the service map.
     */
    public JSONObject getConfiguration(String key) {
        return mTtpConfiguration.getConfiguration(key);
    }

    public TTPConnectivityManager getConnectivityManager() {
        return mServiceMap.getService(TTPConnectivityManager.class);
    }

    /**
     * Gets {@link CrashTool} instance.
     *
     * @return {@link CrashTool}
     */
    public CrashTool getCrashTool() {
        return mServiceMap.getService(CrashTool.class);
    }

    /**
     * Gets {@link CrossDevicePersistency} instance.
     *
     * @return {@link CrossDevicePersistency}
     */
    public CrossDevicePersistency getCrossDevicePersistency() {
        return mServiceMap.getService(CrossDevicePersistency.class);
    }

    public CrossPromotion getCrossPromotion() {
        return mServiceMap.getService(CrossPromotion.class);
    }

    /**
     * Delegates to the process-wide events file handler initialised in setup.
     */
    public String getEventsFromLogFile(String level, String events) {
        return TTPEventsFileHandler.getInstance().getEventsFromLogFile(level, events);
    }

    /**
     * Returns the live object shared with all modules, not a copy.
     */
    public JSONObject getGlobalConfiguration() {
        return mConfig;
    }

    /**
     * Gets {@link Interstitials} instance
     *
     * @return {@link Interstitials}
     */
    public Interstitials getInterstitials() {
        return mServiceMap.getService(Interstitials.class);
    }

    public NativeCampaign getNativeCampaign() {
        return mServiceMap.getService(NativeCampaign.class);
    }

    public TTPOnDemandResources getOnDemandResources() {
        return mServiceMap.getService(TTPOnDemandResources.class);
    }

    public OpenAds getOpenAds() {
        return mServiceMap.getService(OpenAds.class);
    }

    public Stand getStand() {
        return mServiceMap.getService(Stand.class);
    }

    /**
     * Gets {@link PopupMgr} instance.
     *
     * @return {@link PopupMgr}
     */
    public PopupMgr getPopUpMgr() {
        return mServiceMap.getService(PopupMgr.class);
    }

    /**
     * Gets {@link PrivacySettings} instance.
     *
     * @return {@link PrivacySettings}
     */
    public PrivacySettings getPrivacySettings() {
        return mServiceMap.getService(PrivacySettings.class);
    }

    /**
     * Same lookup as getStand, both under the Stand key.
     */
    public Stand getPromotion() {
        return mServiceMap.getService(Stand.class);
    }

    /**
     * Gets {@link RemoteConfig} instance.
     *
     * @return {@link RemoteConfig}
     */
    public RemoteConfig getRemoteConfig() {
        return mServiceMap.getService(RemoteConfig.class);
    }

    /**
     * The cast holds because setup always registers a TTPRevenueTracker under the RevenueTracker
     * key.
     */
    public TTPRevenueTracker getRevenueTracker() {
        return (TTPRevenueTracker) mServiceMap.getService(RevenueTracker.class);
    }

    /**
     * Gets {@link RewardedAds} instance
     *
     * @return {@link RewardedAds}
     */
    public RewardedAds getRewardedAds() {
        return mServiceMap.getService(RewardedAds.class);
    }

    public RewardedInterstitials getRewardedInterstitials() {
        return mServiceMap.getService(RewardedInterstitials.class);
    }

    /**
     * Untyped lookup for callers that hold only a Class value; returns null when nothing is
     * registered under that key.
     */
    public Object getService(Class<?> className) {
        return mServiceMap.getService(className);
    }

    /**
     * Builds the version string by appending ".13" to the plugin version before passing it to
     * TTPUtils.parseServiceVersion.
     */
    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion(TT_VERSION_VAL + ".13");
    }

    /**
     * Gets {@link TTPSessionMgr} instance.
     *
     * @return {@link TTPSessionMgr}
     */
    public TTPSessionMgr getSessionMgr() {
        return mServiceMap.getService(TTPSessionMgr.class);
    }

    public Social getSocial() {
        return mServiceMap.getService(Social.class);
    }

    /**
     * Gets {@link TTPConfiguration} instance.
     *
     * @return {@link TTPConfiguration}
     */
    public TTPConfiguration getTtpConfiguration() {
        return mServiceMap.getService(TTPConfiguration.class);
    }

    /**
     * Gets {@link TTPUnityMessenger} instance.
     *
     * @return {@link TTPUnityMessenger}
     */
    public TTPUnityMessenger getUnityMessenger() {
        return mServiceMap.getService(TTPUnityMessenger.class);
    }

    /**
     * Notification from publishers activity that users pressed back button.
     *
     * @return - true if TT interfered, false otherwise.
     */
    public boolean onBackPressed() {
        // Returns false, meaning the plugin did not handle the press, when no lifecycle manager is
        // registered.
        Log.d(TAG, "onBackPressed::");
        TTPAppLifeCycleMgr appLifeCycleMgr = mServiceMap.getService(TTPAppLifeCycleMgr.class);
        if (null != appLifeCycleMgr) {
            return appLifeCycleMgr.onBackPressed();
        }
        return false;
    }

    /**
     * Expects a decimal integer string: "12" sets level 12 on the CPE event manager, while "12a",
     * an empty string or null fail parsing and are only logged; failures thrown by setLevel are
     * logged the same way.
     */
    public void setMissionCompletedId(String level) {
        try {
            int id = Integer.parseInt(level);
            CpeEventManager cpeEventManager = mServiceMap.getService(CpeEventManager.class);
            if (cpeEventManager != null) {
                cpeEventManager.setLevel(id);
            }
        } catch (Exception e) {
            Log.e(TAG, "setMissionCompletedId::error setting mission completed id");
        }
    }

    /**
     * Sets up everything TTPlugins requires.
     *
     * @param activity - main activity
     * @param testMode - to use TTPConfigurationTestMode
     */
    public void setup(final Activity activity, boolean testMode) {

        // Builds the whole registry: core internals first, then the optional modules, then
        // reporting. Calling it again replaces the map and the listener list with new ones.
        TTPBreadCrumbs.writeBreadCrumb("TTPInit");

        // Start time for the "time_from_setup" value in the initialization event, so that value
        // covers all of the construction below.
        final long setupStartTime = System.currentTimeMillis();
        TTPUtils.initAdvertisingId(activity);

        mSetupListeners = new ArrayList<>();
        mServiceMap = new ServiceMap();

        // The messenger is built before the global config is read, so its constructor receives
        // mConfig as it stands at this point rather than the "global" section loaded below.
        TTPUnityMessenger unityMessenger = getInstanceForClassName(ClassPaths.UNITY_MESSENGER);
        if (null != unityMessenger) {
            mServiceMap.put(TTPUnityMessenger.class, unityMessenger);
        } else {
            Log.e(TAG, "setup::TTPlugins missed TTPUnityMessenger implementation");
        }

        // Wraps the activity; later steps reach the activity through appInfo.getActivity().
        TTPAppInfo appInfo = new TTPAppInfo(activity);
        Log.i(TAG, "setup:: Build ID - " + appInfo.getTTPBuildId() + " , Unity version - " + appInfo.getTTPUnityVersion());

        // Three named timers started at the same moment.
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetup");
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstRv");
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstInter");

        // Test mode swaps in TTPConfigurationTestMode, which can ignore local configurations, as
        // the warning says.
        if (testMode) {
            Log.w(TAG, "WARNING: TTPlugins are set to TEST MODE. Local configurations may not apply.");
            mTtpConfiguration = new TTPConfigurationTestMode(appInfo);
        } else {
            mTtpConfiguration = new TTPConfiguration(appInfo);
        }

        // A missing "global" section is replaced by an empty object, so the opt calls below fall
        // back to their default values.
        mConfig = getConfiguration("global");
        if (mConfig == null) {
            Log.w(TAG, "global config missing! TT Plugins will get default values for missing params.");
            mConfig = new JSONObject();
        }
        // Defaults the store to "google" only when the config has no "store" entry; a present
        // value is never overwritten.
        if (!mConfig.has("store")) {
            try {
                mConfig.put("store", "google");
            } catch (JSONException e) {
            }
        }

        // HTTPS is the default; only an explicit false in the global config turns it off.
        boolean workWithHttps = mConfig.optBoolean("workWithHttps", true);

        // Off unless "strictMode" is true; when on, violations on the thread and in the VM are
        // only logged, never fatal.
        if (mConfig.optBoolean("strictMode", false)) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }
        // Reads the debug flag from the "additionalConfig" section, defaulting to false.
        TTPUtils.setAppIsDebugMode(getConfiguration("additionalConfig").optBoolean("debug", false));

        // Local storage and the session manager are created before any module so session data is
        // ready when modules are constructed.
        TTPLocalStorage storageHandler = new TTPLocalStorage(appInfo.getActivity());
        TTPHttpConnectorFactory connectorFactory = new TTPHttpConnectorFactory(workWithHttps);

        TTPStartup startup = new TTPStartup();
        TTPSessionMgr sessionMgr = new TTPSessionMgr(mConfig, storageHandler);

        TTPUnityCoreDelegate unityCoreDelegate = new TTPUnityCoreDelegate(unityMessenger);

        // populate ttplugin internals
        mServiceMap.put(TTPConfiguration.class, mTtpConfiguration);
        // The manager registers itself so modules and helpers can reach it through the map.
        mServiceMap.put(TTPServiceManager.class, this);
        mServiceMap.put(TTPStartup.class, startup);
        mServiceMap.put(TTPAppInfo.class, appInfo);
        mServiceMap.put(TTPLocalStorage.class, storageHandler);
        TTPAppLifeCycleMgr appLifeCycleMgr = new TTPAppLifeCycleMgr(sessionMgr);
        appLifeCycleMgr.register(unityCoreDelegate);
        // Lifecycle callbacks are registered before the remaining internals and the modules are
        // built.
        setActivityCallbacks(activity, appLifeCycleMgr, unityMessenger);

        // Registered before setupExternalServices so module constructors can resolve every one of
        // these core services.
        mServiceMap.put(TTPAppLifeCycleMgr.class, appLifeCycleMgr);
        mServiceMap.put(TTPSessionMgr.class, sessionMgr);
        mServiceMap.put(TTPHttpConnectorFactory.class, connectorFactory);
        mServiceMap.put(TTPGameTimeManager.class, new TTPGameTimeManager(mServiceMap));
        mServiceMap.put(TTPFileUtils.class, new TTPFileUtils());
        mServiceMap.put(TTPConnectivityManager.class, new TTPConnectivityManager(appInfo.getActivity(), mServiceMap));
        mServiceMap.put(TTPOnDemandResources.class, new TTPOnDemandResources(appInfo.getActivity(), unityMessenger));
        mServiceMap.put(TTPUnityCoreDelegate.class, unityCoreDelegate);
        mServiceMap.put(PopupNotifier.class, new TTPPopupNotifier(unityCoreDelegate));
        mServiceMap.put(GeoService.class, new TTPGeoService(mServiceMap));
        mServiceMap.put(RevenueTracker.class, new TTPRevenueTracker(mServiceMap));
        mServiceMap.put(CpeEventManager.class, new TTPCpeEventManager(mServiceMap));
        mServiceMap.put(TTPAttribution.class, new TTPAttribution(mServiceMap, mTtpConfiguration));

        // Both singletons receive the map after the core services are in it and before the modules
        // are loaded.
        TTPEventsFileHandler.getInstance().init(mServiceMap);
        TTPHouseInterstitialFactory.getInstance().init(mServiceMap);

        mTTPRateUs = new TTPRateUs(appInfo);

        // Loads the optional modules; everything registered above is already visible to their
        // constructors.
        setupExternalServices();

        Analytics analytics = getAnalytics();
        if (null != analytics) {
            // Elapsed milliseconds since setup began; for example a start at 1000 and a current
            // time of 2200 give 1200.
            long timeForSetup = System.currentTimeMillis() - setupStartTime;
            try {
                final JSONObject initializationProperties = new JSONObject();
                initializationProperties.put("time_from_setup", timeForSetup);
                initializationProperties.put("appVersion", appInfo.getAppVer() != null ? appInfo.getAppVer() : "N/A");
                initializationProperties.put(TTPServiceManager.TT_VERSION_KEY, TTPServiceManager.getTTPVersion());
                initializationProperties.put("ttpSessionId", sessionMgr.getSessionId());
                initializationProperties.put("progress_id", TTPUtils.getTTClientId(storageHandler));
                initializationProperties.put("buildId", appInfo.getTTPBuildId());
                initializationProperties.put("deviceRamSizeInGB", getTotalDeviceRamInGB(getActivity()));
                // The two target flags are combined with a bitwise OR so a single call logs the
                // event to both targets.
                analytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA | Analytics.ANALYTICS_TARGET_FIREBASE, "ttplugins_initialized", initializationProperties, false, true);

                // The same client id sent as progress_id in the event is also stored as a user
                // property.
                Map<String, String> userProperties = new HashMap<>();
                userProperties.put("progress_id", TTPUtils.getTTClientId(storageHandler));
                analytics.setUserProperties(userProperties);

            } catch (JSONException e) {
                Log.e(TAG, "failed to create ttplugins_initialized event. exception -" + e.toString());
            }
        }

        TTPBreadCrumbs.writeBreadCrumb("TTPInitFinished");

        // Listeners are started only after all modules are registered, so the map they receive is
        // complete.
        notifyFinishedSetup();

        // TTPStartup is told last, after the listener threads have been started but not
        // necessarily finished.
        startup.serviceManagerInitiated();
    }

    /**
     * eventProps must be JSON object text; if parsing or writing throws, the exception is
     * swallowed and nothing is written. Note that writeEvent takes the event type before the
     * level.
     */
    public void writeEventToEventsFileHandler(String level, String eventType, String eventProps) {
        try {
            TTPEventsFileHandler.getInstance().writeEvent(eventType, level, new JSONObject(eventProps));
        } catch (Exception e){}
    }

    /**
     * Registry keyed by interface class. A second put under the same key replaces the first, and
     * one object may be stored under several keys.
     */
    public static class ServiceMap {
        private HashMap<Class<?>, Object> mServiceMap;

        /**
         * Package-private, so only code in the core package can create an empty registry.
         */
        ServiceMap() {
            mServiceMap = new HashMap<>();
        }

        /**
         * Wraps the given map directly without copying it, so changes made through either
         * reference are visible in both.
         */
        public ServiceMap(HashMap<Class<?>, Object> mServiceMap) {
            this.mServiceMap = mServiceMap;
        }

        /**
         * Returns the object registered under className, or null when none is registered.
         */
        @SuppressWarnings("unchecked")
        public <E> E getService(Class<E> className) {
            try {
                return (E) mServiceMap.get(className);
            } catch (Exception ignored) {
            }
            Log.e("TTPServiceManager.ServiceMap", "getService::returned object was not of correct type " + className);
            return null;
        }

        /**
         * Package-private, so services can be registered only from within the core package.
         */
        void put(Class<?> className, Object object) {
            mServiceMap.put(className, object);
        }

        /**
         * Returns the live value view of the map, with one element per key, in unspecified order.
         */
        public Collection<Object> services() {
            return mServiceMap.values();
        }
    }
}
