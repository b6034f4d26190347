package com.caltavia.ttplugins.banners;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.caltavia.ttplugins.banners.providers.AdmobBannersProvider;
import com.caltavia.ttplugins.banners.unity.UnityMessengerHolder;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPPopupNotifier;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.util.HashSet;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Manages the display logic and state transitions for banner advertisements within an Android application.
 * This service handles interactions with the advertising providers, configuration via remote settings,
 * and responds to application lifecycle and popup events.
 */
public class TTPBanners extends AppLifeCycleOptionalListener implements
        TTPService,
        Banners,
        PopupNotifier.NotifyPopupListener,
        TTPNoAdsItemPurchased,
        RemoteConfig.Listener {

    /** Internal timer used to schedule banner ad requests. */
    public Timer refreshTimer;

    /** Logging tag for this class. */
    private static final String LOGTAG = "TTPBanners";

    /** Container view that wraps the banner layout. */
    public RelativeLayout container;

    /** Banner view layout containing the actual ad view. */
    public FrameLayout bannerLayout;

    /** Height of the displayed banner ad in pixels. */
    public int adHeight;

    /** Time between ad requests in seconds. */
    public int adDisplayTime;

    /** Configuration parameters for banners controls. */
    public JSONObject configuration = null;

    /** Flag indicating that show was requested while banners were disabled. */
    public boolean pendingShow;

    /** Flag indicating if banners are set to align to the top of the screen. */
    public boolean alignToTop;

    /** Flag indicating if the banner is set to landscape mode. */
    public boolean landscape;

    /** Application context information. */
    public TTPAppInfo appInfo;

    /** Interface for communicating with Unity. */
    public UnityMessengerHolder unityMessenger;

    /** Provider for banner advertisements. */
    public TTPBannersAdProvider bannersAdProvider;

    /** Manages the banner display and refresh logic. */
    public BannersManager manager;

    /** Time at which the banners were last paused, used for timing ad requests. */
    public long pausedAt = 0;

    /** Timestamp of the last scheduled banner ad request. */
    public long lastRequestTime = 0;

    /** Content view where the banner will be attached. */
    public ViewGroup contentView;

    /** State machine for managing banner display states based on app lifecycle and purchases. */
    public BannersStateMachine stateMachine;

    /**
     * Leaves every field at its default, including a null stateMachine and manager, so the other
     * methods cannot be used until those are assigned.
     */
    public TTPBanners() {}

    /**
     Constructs and initializes the TTPBanners service.
     @param serviceRegistry Service registry for accessing various services.
     @param initParams Initialization parameters as a JSONObject.
     */
    public TTPBanners(TTPServiceManager.ServiceMap serviceRegistry, JSONObject initParams) {
        Log.v(LOGTAG,"Banners start.");
        pendingShow = false;
        // appInfo, the ad provider service, the configuration and the lifecycle manager are used
        // below without null checks. The popup notifier, billing, Unity messenger and remote
        // config may be absent.
        appInfo = serviceRegistry.getService(TTPAppInfo.class);
        Analytics analytics = serviceRegistry.getService(Analytics.class);
        TTPPopupNotifier popupNotifier = (TTPPopupNotifier) serviceRegistry.getService(PopupNotifier.class);
        if (popupNotifier != null)  {
            popupNotifier.addPopupListener(this);
        }
        // Must exist before the billing check, which may call hide() and DISABLE.
        stateMachine = new BannersStateMachine();
        TTPAppLifeCycleMgr lifecycleManager = serviceRegistry.getService(TTPAppLifeCycleMgr.class);
        Billing billing = serviceRegistry.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            // The state is still HIDDEN here, so hide() only clears pendingShow and never reaches
            // manager, which is still null.
            if (billing.isNoAdsItemPurchased()) {
                hide();
                stateMachine.processAction(BannersStateMachine.Action.DISABLE, "NO_ADS");
            }
        }

        bannersAdProvider = serviceRegistry.getService(TTPAdProvider.class).getBannersAdProvider();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        appInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        configuration = serviceRegistry.getService(TTPConfiguration.class).getConfiguration("banners");

        // Only the exact string "landscape" sets landscape. A missing key or any other value
        // leaves it false.
        String orientation = initParams.optString("orientation", "");
        landscape = orientation.equals("landscape");
        alignToTop = configuration.optBoolean("alignToTop", false);
        // Seconds between requests, 30 when unset. Remote config may override it later.
        adDisplayTime = configuration.optInt("adDisplayTime", 30);

        TTPUnityMessenger messenger = serviceRegistry.getService(TTPUnityMessenger.class);
        if (messenger != null) {
            unityMessenger = new UnityMessengerHolder(messenger);
        }

        // Sizes must be calculated before getHeightInPixels() is read for the layout params.
        bannersAdProvider.calculateBannerSizes(landscape);

        contentView = appInfo.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        
        RelativeLayout.LayoutParams params;
        container  = new RelativeLayout(appInfo.getActivity());
        // Full width at the provider's height, pinned to the top or bottom edge depending on
        // alignToTop.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannersAdProvider.getHeightInPixels());
        int rule = alignToTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;
        params.addRule(rule);
        bannerLayout = new FrameLayout(appInfo.getActivity());
        bannerLayout.setLayoutParams(params);
        bannerLayout.setBackgroundColor(Color.BLACK);
        bannerLayout.setClickable(true);
        // Adding views has to happen on the UI thread, so it is posted there. The banner layout
        // starts GONE.
        appInfo.getActivity().runOnUiThread(new ShowBannerViewsRunnable(this));

        // Disabled by default
        hide();
        // The banners stay DISABLED until an ENABLE arrives with this same source string. Sources
        // are matched by string equality.
        stateMachine.processAction(BannersStateMachine.Action.DISABLE, "CONSENT");
        // Created only after the initial hide(), which is why that hide() must not get past the
        // HIDDEN check.
        manager = new BannersManager(configuration, serviceRegistry, bannerLayout, bannersAdProvider, new BannersManagerListener(this));

        RemoteConfig remoteConfig = serviceRegistry.getService(RemoteConfig.class);
        if (remoteConfig != null) {
            remoteConfig.addListener(this);
        } else {
            // Without a remote config service, ConfigFetchTask runs on its own thread instead.
            new Thread(new ConfigFetchTask(this)).start();
        }

        new Thread(new ServiceInitTask(this)).start();

        // Registered last, so lifecycle callbacks, which use manager and stateMachine, find both
        // set.
        lifecycleManager.register(this);
    }

    /**
     Requests a banner ad and schedules the next ad request based on the configuration.
     */
    public final void requestAd() {
        // Checked on the calling thread, often the Timer thread. The posted runnable checks the
        // state again, since a hide() may come in between, and re-checks canShow().
        if ( (stateMachine.state != BannersStateMachine.State.SHOWN)
                    || !manager.admobProvider.canShow()) {
            Log.w(LOGTAG,"requestAd:: did not request ad. state = " + StateNames.nameOf(stateMachine.state));
            return;
        }
        appInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stateMachine.state != BannersStateMachine.State.SHOWN) {
                    return;
                }
                Log.w(LOGTAG,"requestAd:: requesting ad");
                AdmobBannersProvider admobProvider = manager.admobProvider;
                Log.v("TTPAdmobBannersProvider", "request:: enabled = " + admobProvider.canShow()
                        + ", pendingResponse = " + admobProvider.loading);
                // only one request may be in flight at a time
                if (admobProvider.canShow() && !admobProvider.loading.get()) {
                    // Set before requesting, so later runs skip the request while the flag stays
                    // set.
                    admobProvider.loading.set(true);
                    admobProvider.bannersAdProvider.requestBanner();
                }

                // Seconds to milliseconds, e.g. 30 becomes 30000.
                int delay = adDisplayTime * 1000;
                Log.d(LOGTAG,"scheduleAdRequest:: " + delay);

                // Each Timer owns a background thread. The old one is cancelled so only one
                // refresh is ever pending.
                if(null != refreshTimer) {
                    Log.d(LOGTAG,"scheduleAdRequest:: timer was not null");
                    if(null != refreshTimer) {
                        refreshTimer.cancel();
                        refreshTimer.purge();
                    }
                    refreshTimer = null;
                }

                // Rescheduled even when the request was skipped. The task calls requestAd again,
                // which stops the loop once the state leaves SHOWN.
                refreshTimer = new Timer();
                refreshTimer.schedule(new RequestAdTask(TTPBanners.this), delay );
                // Time the refresh was scheduled. unpauseBanners subtracts it from pausedAt.
                lastRequestTime = TTPUtils.nowInMillis();
            }
        });
    }

    /**
     Processes changes in the banner state and communicates them to the Unity client.
     @param enabled Whether the banner is enabled or disabled.
     */
    public final void reportStatusChanged(boolean enabled) {
        Log.v(LOGTAG,"reportStatusChanged:: " + enabled);
        // Without a Unity messenger, status changes are not reported.
        if (unityMessenger != null ) {
            if (enabled) {
                // The height is read at the first pre-draw that finds the banner laid out and
                // visible: after a pause the banner is attached again only later, so earlier
                // pre-draws wait while the banners are to show. The listener then removes itself.
                ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if ((!bannerLayout.isShown() || bannerLayout.getHeight() == 0)
                                && stateMachine.state == BannersStateMachine.State.SHOWN) {
                            return true;
                        }
                        adHeight = bannerLayout.getHeight();
                        unityMessenger.messenger.unitySendMessage("OnBannersStatusChange", "{\"adHeight\":" + adHeight + "}");
                        bannerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                };
                bannerLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            } else {
                // Disabling always reports a height of 0 right away.
                unityMessenger.messenger.unitySendMessage("OnBannersStatusChange", "{\"adHeight\":0}");
            }
        }
    }

    /**
     * Unpauses the banners by starting the banners manager and reporting the new status.
     */
    public final void unpauseBanners() {
        manager.show();
        reportStatusChanged(true);
        // With adDisplayTime 30 and a pause 12000 ms after the last request, 18000 ms remain. If
        // no pause was recorded since the last request (pausedAt is 0 or older, as after a pause
        // that began hidden) or the interval has already run out, an ad is requested at once.
        int remainingTime = 0;
        long timeSpent = 0;
        if(pausedAt > lastRequestTime) {
            timeSpent = pausedAt - lastRequestTime;
            remainingTime = (int) ((adDisplayTime * 1000) - timeSpent);
        }
        Log.d(LOGTAG,"unpauseBanners:: remaining time - " + remainingTime);
        if(remainingTime > 0){
            Log.d(LOGTAG,"scheduleAdRequest:: " + remainingTime);

            if(null != refreshTimer) {
                Log.d(LOGTAG,"scheduleAdRequest:: timer was not null");
                if(null != refreshTimer) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                }
                refreshTimer = null;
            }

            refreshTimer = new Timer();
            refreshTimer.schedule(new RequestAdTask(this), remainingTime );
            // The interval restarts from here, so the next pause is measured from this reschedule.
            lastRequestTime = TTPUtils.nowInMillis();
        } else {
            requestAd();
        }
    }

    /**
     Returns the configured height of the banner ad container in pixels.
     If the banner is not shown, this method returns 0.
     @return The height of the banner view in pixels, or 0 if the banner is not shown.
     */
    @Override
    public int getAdHeight() {
        // adHeight keeps its last measured value after hiding, so the state decides what is
        // returned.
        if (stateMachine.state == BannersStateMachine.State.SHOWN) {
            return adHeight;
        }
        return 0;
    }

    /**
    Returns the current version of the banner service.
    @return The current version of the banner service as a String.
    */
    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("5.8.0.467.4");
    }

    /**
     Hides the banner by updating its state and reporting the change to listeners.
     @return true if the banner was successfully hidden, false otherwise.
     */
    @Override
    public boolean hide() {
        // Cleared even when the hide is refused.
        pendingShow = false;
        int oldState = stateMachine.state;
        // HIDE only changes SHOWN to HIDDEN and PAUSED_SHOWN to PAUSED_HIDDEN. Any result other
        // than HIDDEN returns false, even when PAUSED_SHOWN did move to PAUSED_HIDDEN.
        int newState = stateMachine.processAction(BannersStateMachine.Action.HIDE, "NONE");
        if (newState != BannersStateMachine.State.HIDDEN) {
            Log.w(LOGTAG,"hide:: failed. state is " + StateNames.nameOf(newState));
            return false;
        }

        // Hiding while already HIDDEN tears nothing down and still returns true.
        if (oldState != BannersStateMachine.State.HIDDEN) {
            if (null != refreshTimer) {
                refreshTimer.cancel();
                refreshTimer.purge();
            }
            refreshTimer = null;
            Log.v("TTPBannersManager", "hide");
            manager.executor.submit(new HideBannerScheduler(manager));
            // Provider callbacks check showRequested, so clearing it stops them from refreshing
            // the view.
            manager.showRequested = false;
            manager.executor.submit(new SetDisplayStateRunnable(manager, BannersManager.TYPE_NONE));
            reportStatusChanged(false);
        }
        return true;
    }

    /**
     Handles the purchase or removal of no-ads status and updates the banner state accordingly.
     @param purchased Whether the no-ads status has been purchased.
     */
    @Override
    public void noAdsPurchased(boolean purchased) {
        if (purchased) {
            Log.v(LOGTAG,"disabling due to noAds purchase");
            // Hide must come first. After DISABLE, HIDE is ignored, which would leave the timer
            // and view running.
            hide();
            stateMachine.processAction(BannersStateMachine.Action.DISABLE, "NO_ADS");
        } else {
            // Only lifts a disable whose source string equals "NO_ADS". Other disable sources keep
            // the banners DISABLED.
            stateMachine.processAction(BannersStateMachine.Action.ENABLE, "NO_ADS");
        }
    }

    /**
     Handles application pause events and updates the banner display state accordingly.
     */
    @Override
    public void onPaused() {
        Log.w(LOGTAG,"onPaused: ");
        // The "background" source is removed again by onResume with the same string.
        int result = stateMachine.processAction(BannersStateMachine.Action.PAUSE, "background");
        if ( (result == BannersStateMachine.State.PAUSED_SHOWN)
                || (result == BannersStateMachine.State.PAUSED_HIDDEN) ) {

            // Teardown happens only on the first pause. Further pause sources just join
            // pauseSources. Pausing from HIDDEN also records pausedAt.
            if ( (stateMachine.previousState != BannersStateMachine.State.PAUSED_SHOWN)
                    && (stateMachine.previousState != BannersStateMachine.State.PAUSED_HIDDEN)){
                Log.d(LOGTAG,"pauseBanners called");
                pausedAt = TTPUtils.nowInMillis();
                if(null != refreshTimer) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                }
                refreshTimer = null;
                Log.v("TTPBannersManager", "hide");
                manager.executor.submit(new HideBannerScheduler(manager));
                manager.showRequested = false;
                manager.executor.submit(new SetDisplayStateRunnable(manager, BannersManager.TYPE_NONE));
                reportStatusChanged(false);
            }
        }
    }

    /**
     * Handles popup status changes and updates the banner display state accordingly.
     * @param action The action that triggered the popup status change.
     * @param source The source of the action that triggered the popup status change.
     */
    @Override
    public void onPopupStatusChanged(PopupNotifier.Action action, String source) {
        Log.d(LOGTAG,"requestBannerAction:: action = " + action.name() + ", current state = " + StateNames.nameOf(stateMachine.state)
                            + ", source = " + source );
        // Any action other than RESUME counts as a pause. Popup sources share pauseSources with
        // "background", so banners return only after every source has resumed.
        int result = stateMachine.processAction(action == PopupNotifier.Action.RESUME
                ? BannersStateMachine.Action.RESUME
                : BannersStateMachine.Action.PAUSE,
                source);
        // Unpauses only on a transition into SHOWN, not when the banners were already showing.
        if ( (result == BannersStateMachine.State.SHOWN) && (stateMachine.previousState != BannersStateMachine.State.SHOWN)) {
            unpauseBanners();
        } else if ((result == BannersStateMachine.State.PAUSED_SHOWN) || (result == BannersStateMachine.State.PAUSED_HIDDEN)) {
            // if the banners were shown and now they are paused, pause the banners
            if (stateMachine.previousState == BannersStateMachine.State.SHOWN) {
                Log.d(LOGTAG,"pauseBanners called");
                pausedAt = TTPUtils.nowInMillis();
                if(null != refreshTimer) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                }
                refreshTimer = null;
                Log.v("TTPBannersManager", "hide");
                manager.executor.submit(new HideBannerScheduler(manager));
                manager.showRequested = false;
                manager.executor.submit(new SetDisplayStateRunnable(manager, BannersManager.TYPE_NONE));
                reportStatusChanged(false);
            }
        }
    }

    /**
     * Handles the remote configuration data received from the server.
     *
     * @param parameters JSON object containing remote configuration data.
     */
    @Override
    public void onRemoteConfigReady(JSONObject parameters) {
        Log.d(LOGTAG, "onRemoteConfigReady: parameters=" + parameters);

        if(parameters != null) {
            // Keeps the current value when the key is absent. It takes effect at the next
            // scheduling.
            adDisplayTime = parameters.optInt("adDisplayTime", adDisplayTime);

            boolean disableRemoteConfig = parameters.optBoolean("disableAds", false);
            String adMobAdUnit = parameters.optString("bannersAdMobKey", "");
            // Either disableAds set to true or bannersAdMobKey equal to "disable" disables the
            // banners.
            if (disableRemoteConfig || (adMobAdUnit.equals("disable"))) {
                Log.v(LOGTAG,"disabling due to remote configuration");
                // Hide before DISABLE for the same reason as in noAdsPurchased.
                hide();
                stateMachine.processAction(BannersStateMachine.Action.DISABLE, "REMOTE_CONFIG");
            }
        }

        // Forwarded even when parameters is null.
        manager.admobProvider.updateConfiguration(parameters);
    }

    /**
     Handles app resume events and resumes the banner display if appropriate.
     @param sessionState current session state
     */
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        Log.w(LOGTAG,"TTPBanners::onResume: ");
        // Returns to SHOWN only if no other pause source remains and a show had been requested
        // while paused.
        int result = stateMachine.processAction(BannersStateMachine.Action.RESUME, "background");
        if (result == BannersStateMachine.State.SHOWN) {
            if (stateMachine.previousState != BannersStateMachine.State.SHOWN) {
                unpauseBanners();
            }
        }
    }

    /**
     Enables the banner ad display.
     @return true if the banners are shown after the call, false otherwise
     */
    @Override
    public boolean show() {
        Log.w(LOGTAG,"show");
        int oldState = stateMachine.state;
        // SHOW moves HIDDEN to SHOWN and PAUSED_HIDDEN to PAUSED_SHOWN. From a paused state it
        // returns false, but the state still records the request.
        int newState = stateMachine.processAction(BannersStateMachine.Action.SHOW, "NONE");
        if (newState != BannersStateMachine.State.SHOWN) {
            // remember the request to show while the banners are disabled
            if (newState == BannersStateMachine.State.DISABLED) {
                pendingShow = true;
            }

            Log.w(LOGTAG,"show called, but currently banners could not be shown. state = " + StateNames.nameOf(newState));
            return false;
        }

        // Repeating SHOW while already SHOWN does nothing. manager.show() runs before requestAd(),
        // which depends on canShow().
        if (oldState != BannersStateMachine.State.SHOWN) {
            manager.show();
            requestAd();
            reportStatusChanged(true);
        } else {
            Log.v(LOGTAG,"show:: called but banners are already displayed");
        }
        return true;
    }

    /**
     Handles the state and state transition logic for the banner display.
     */
    public static final class BannersStateMachine {

        /**
         State class representing the various states for the state machine.
         */
        static final class State {
            /** Disabled by at least one source. */
            static final int DISABLED = 0x01;

            /** Banners are shown. */
            static final int SHOWN = 0x02;

            /** Paused while banners should be shown. */
            static final int PAUSED_SHOWN = 0x03;

            /** Banners are hidden. */
            static final int HIDDEN = 0x04;

            /** Paused while banners are hidden. */
            static final int PAUSED_HIDDEN = 0x05;
        }

        /**
         Defines the actions that can be performed on the state machine.
         */
        static final class Action {
            /** Action to display the banner. */
            static final int SHOW = 0x01;

            /** Action to hide the banner. */
            static final int HIDE = 0x02;

            /** Action to enable the banner. */
            static final int ENABLE = 0x03;

            /** Action to disable the banner. */
            static final int DISABLE = 0x04;

            /** Action to pause the banner. */
            static final int PAUSE = 0x05;

            /** Action to resume the banner. */
            static final int RESUME = 0x06;
        }

        /** Current state of the state machine. */
        public int state;

        /** Previous state of the state machine. */
        public int previousState;

        /**
         Hash set of the sources that disabled the banners.
         */
        public final HashSet<String> disableSources = new HashSet<>();

        /**
         Hash set of the sources that requested for pausing.
         */
        public final HashSet<String> pauseSources = new HashSet<>();

        /**
         Constructs a new instance of BannersStateMachine.
         */
        public BannersStateMachine() {
            // Starts HIDDEN with both source sets empty.
            state = State.HIDDEN;
            previousState = state;
        }

        /**
         Processes a state action and logs the source.
         @param action The action to be processed.
         @param source The source of the action.
         @return The new state after processing the action.
         */
        public final int processAction(int action, String source) {
            // Overwritten on every call, including calls that change nothing, so callers must read
            // it right after their own processAction.
            previousState = state;
            String actionName;
            switch (action) {
                case Action.SHOW:
                    actionName = "SHOW";
                    break;
                case Action.HIDE:
                    actionName = "HIDE";
                    break;
                case Action.ENABLE:
                    actionName = "ENABLE";
                    break;
                case Action.DISABLE:
                    actionName = "DISABLE";
                    break;
                case Action.PAUSE:
                    actionName = "PAUSE";
                    break;
                case Action.RESUME:
                    actionName = "RESUME";
                    break;
                default:
                    // Unknown action codes throw a NullPointerException.
                    throw null;
            }
            Log.e(LOGTAG,"processAction:: action = " + actionName + ", current state = "
                    + StateNames.nameOf(state) + ", source = " + source);
            switch (state) {
                // DISABLED overrides everything. SHOW and HIDE are ignored, but pause sources are
                // still tracked. A full ENABLE ends in HIDDEN or PAUSED_HIDDEN, never SHOWN, so
                // show() is needed again.
                case State.DISABLED:
                    // disabled until every disabling source enables the banners again
                    switch (action) {
                        case Action.ENABLE:
                            disableSources.remove(source);
                            if (disableSources.isEmpty()) {
                                if (!pauseSources.isEmpty()) {
                                    state = State.PAUSED_HIDDEN;
                                } else {
                                    state = State.HIDDEN;
                                }
                            }
                            break;
                        case Action.DISABLE:
                            // The set stores each source once, so repeated DISABLE calls from one
                            // source are lifted by a single ENABLE.
                            disableSources.add(source);
                            break;
                        case Action.PAUSE:
                            pauseSources.add(source);
                            break;
                        case Action.RESUME:
                            pauseSources.remove(source);
                            break;
                        default:
                            break;
                    }
                    break;
                case State.SHOWN:
                    // SHOW, ENABLE and RESUME are ignored while SHOWN.
                    switch (action) {
                        case Action.HIDE:
                            state = State.HIDDEN;
                            break;
                        case Action.DISABLE:
                            // Disabling drops the show intent. After ENABLE, the banners come back
                            // hidden.
                            state = State.DISABLED;
                            disableSources.add(source);
                            break;
                        case Action.PAUSE:
                            state = State.PAUSED_SHOWN;
                            pauseSources.add(source);
                            break;
                        default:
                            break;
                    }
                    break;
                case State.PAUSED_SHOWN:
                    switch (action) {
                        case Action.HIDE:
                            state = State.PAUSED_HIDDEN;
                            break;
                        case Action.DISABLE:
                            state = State.DISABLED;
                            disableSources.add(source);
                            break;
                        case Action.PAUSE:
                            pauseSources.add(source);
                            break;
                        case Action.RESUME:
                            // Resuming from a source that never paused leaves the set unchanged.
                            pauseSources.remove(source);
                            System.out.println("processAction:: robin " + pauseSources.size());
                            if (pauseSources.isEmpty()) {
                                state = State.SHOWN;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case State.HIDDEN:
                    switch (action) {
                        case Action.SHOW:
                            state = State.SHOWN;
                            break;
                        case Action.DISABLE:
                            state = State.DISABLED;
                            disableSources.add(source);
                            break;
                        case Action.PAUSE:
                            state = State.PAUSED_HIDDEN;
                            pauseSources.add(source);
                            break;
                        default:
                            break;
                    }
                    break;
                case State.PAUSED_HIDDEN:
                    switch (action) {
                        case Action.SHOW:
                            state = State.PAUSED_SHOWN;
                            break;
                        case Action.DISABLE:
                            state = State.DISABLED;
                            disableSources.add(source);
                            break;
                        case Action.PAUSE:
                            pauseSources.add(source);
                            break;
                        case Action.RESUME:
                            pauseSources.remove(source);
                            if (pauseSources.isEmpty()) {
                                state = State.HIDDEN;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            Log.e(LOGTAG,"processAction:: result state = " + StateNames.nameOf(state));
            // The breadcrumb key is updated on every call, even when the state did not change.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.BANNERS_STATE,StateNames.nameOf(state));
            return state;
        }
    }
}
