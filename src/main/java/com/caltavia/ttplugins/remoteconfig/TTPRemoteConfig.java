/*
 * Hands remote configuration to registered listeners and to Unity once two independent conditions
 * hold. fetched is set when the fetcher delivers data through onGotRemoteData. ready is set when
 * service setup completes through onSetupReady. Whichever arrives second triggers delivery to the
 * listeners. Listeners receive fetcher.fetchInternal(), while Unity receives fetcher.fetch() on
 * every data callback regardless of ready. Every delivered object passes through
 * withDisableAdsFlag first. Without a RemoteFetcher the service is disabled, and listeners get
 * null at once.
 */
package com.caltavia.ttplugins.remoteconfig;

import android.content.res.AssetManager;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPRemoteConfig implements RemoteConfig, Analytics.RemoteValueReadyListener {

    /**
     * Set to false only when initServices finds no RemoteFetcher.
     */
    public boolean enabled = true;

    /**
     * Created in initServices only when a fetcher exists; a disabled instance returns from
     * addListener before touching it.
     */
    public LinkedList<RemoteConfig.Listener> listeners;
    public Analytics analytics;
    public RemoteFetcher fetcher;
    public TTPUnityCoreDelegate unityDelegate;
    public TTPAppInfo appInfo;
    public boolean fetched = false;
    public boolean ready = false;

    /**
     * Leaves every service unset; initServices must run before addListener on an enabled instance,
     * since it creates the listener list.
     */
    public TTPRemoteConfig() {

    }

    /**
     * The configuration argument is not read here.
     */
    public TTPRemoteConfig(TTPServiceManager.ServiceMap serviceMap, JSONObject configuration) {

        initServices(serviceMap);
    }

    /**
     * Called by the service manager after setup; replays config to listeners already added only if
     * data arrived earlier, otherwise onGotRemoteData delivers it later.
     */
    public final void onSetupReady(TTPServiceManager.ServiceMap serviceMap) {
        ready = true;
        if (fetched) {
            for (Iterator<RemoteConfig.Listener> it = listeners.iterator(); it.hasNext(); ) {
                RemoteConfig.Listener listener = it.next();
                listener.onRemoteConfigReady(withDisableAdsFlag(fetcher.fetchInternal()));
            }
        }
    }

    @Override
    public void addListener(RemoteConfig.Listener listener) {
        Log.v("TTPRemoteConfig", "addListener: " + listener.getClass().getSimpleName() + ", enabled - " + enabled);

        if (!enabled) {
            listener.onRemoteConfigReady(null);
            return;
        }

        // A listener added after both flags are set gets the config at once and is also kept, so
        // later onGotRemoteData calls notify it again.
        if (fetched && ready) {
            listener.onRemoteConfigReady(withDisableAdsFlag(fetcher.fetchInternal()));
        }
        this.listeners.add(listener);
    }

    public final void initServices(TTPServiceManager.ServiceMap serviceMap) {
        analytics = serviceMap.getService(Analytics.class);
        appInfo = serviceMap.getService(TTPAppInfo.class);
        fetcher = serviceMap.getService(RemoteFetcher.class);
        // Returns before the listener list is created or the setup listener is registered, so
        // ready never becomes true for a disabled instance.
        if (fetcher == null) {
            enabled = false;
            return;
        }

        fetcher.registerToFetcher(this);

        listeners = new LinkedList<>();
        unityDelegate = serviceMap.getService(TTPUnityCoreDelegate.class);

        TTPServiceManager serviceManager = serviceMap.getService(TTPServiceManager.class);
        serviceManager.addSetupListener(this::onSetupReady);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void midSessionConfigReady(JSONObject jsonObject) {

    }

    @Override
    public void onRemoteValueProviderReady(boolean analyticsEnabled) {


    }

    @Override
    public void onGotRemoteData(JSONObject json, Analytics.RemoteConfigError error) {

        // Set even on error, so listeners still receive whatever the fetcher returns, and
        // withDisableAdsFlag turns a null into an object.
        fetched = true;

        // On error an "abTest" event with "requestNotSent" values is logged to three analytics
        // targets before config is delivered.
        if (error != null) {
            Log.e("TTPRemoteConfig", "onGotRemoteData: error occurred: " + error.name());

            // abtest failed
            try {
                JSONObject obj = new JSONObject();
                obj.put("testName", "requestNotSent");
                obj.put("testGroup", "requestNotSent");
                obj.put("decisionPoint", "abTestOnSessionStart");
                if (analytics != null) {
                    analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS | Analytics.ANALYTICS_TARGET_DELTA_DNA | Analytics.ANALYTICS_TARGET_FIREBASE, "abTest", obj, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject fetchedJson = fetcher.fetch();
        JSONObject fetchedInternal = fetcher.fetchInternal();

        // If setup is not finished, listeners are skipped here and served from onSetupReady, which
        // reads fetchInternal again.
        if (ready) {

            for (Iterator<RemoteConfig.Listener> it = this.listeners.iterator(); it.hasNext(); ) {
                RemoteConfig.Listener next = it.next();
                next.onRemoteConfigReady(withDisableAdsFlag(fetchedInternal));
            }
        }

        JSONObject fetchedJsonWithDisable = withDisableAdsFlag(fetchedJson);

        if (unityDelegate != null) {
            unityDelegate.onRemoteConfigUpdate(fetchedJsonWithDisable);
        }

    }

    /**
     * A null input becomes a new empty object; otherwise the passed object itself is modified. If
     * disableAds is already true, it is returned unchanged. Otherwise disableAds is set to whether
     * the noAds.txt asset opens, e.g. {"disableAds":false} with that asset present becomes
     * {"disableAds":true}.
     */
    public final JSONObject withDisableAdsFlag(JSONObject fetchedJson) {

        JSONObject withDisableAdsFlag = fetchedJson != null ? fetchedJson : new JSONObject();
        if (!withDisableAdsFlag.optBoolean("disableAds", false)) {
            boolean contains;
            // Check if file is present
            try {
                AssetManager asset = TTPFileUtils.getAssetManager(appInfo.getActivity());
                InputStream stream = asset.open("noAds.txt");
                contains = stream != null;
                // The stream is opened only to test that the file exists, so it is closed at once.
                if (contains) stream.close();
            } catch (IOException e) {
                Log.e("TTPRemoteConfig", "start: failed to get InputStrem for noAds.txt (is the file missing from assets?), exception: "+e.getMessage());
                contains = false;
            }
            try {
                withDisableAdsFlag.put("disableAds", contains);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return withDisableAdsFlag;
    }
}
