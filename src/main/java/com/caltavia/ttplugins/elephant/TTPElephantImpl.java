/*
 * Keeps the set of app ids that a server reports as installed for the current user, so that
 * isLocalApp can answer from memory. The set starts as a copy of the one cached in local storage,
 * and each successful fetch adds to it, saves it again and notifies the registered listeners. A
 * fetch runs on a new thread, started whenever a new session resumes and whenever the TTID
 * provider hands over an id. It needs a TTID other than "anonymous", and sessionFetched, checked
 * and set under the instance lock, lets only one request go out per session. The same lock guards
 * the merge into the set and the lookups in isLocalApp.
 */
package com.caltavia.ttplugins.elephant;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPElephantImpl implements Elephant, TTIDProvider.Listener {

    private static final String TAG = "TTPElephantImpl";
    /**
     * Set by onReceivedTTID or pulled from the provider during a fetch; while null, or equal to
     * "anonymous", no request is sent.
     */
    public String ttid;
    public String serverDomain;
    public TTPHttpConnectorFactory connectorFactory;
    /**
     * Only ever grows in the shown code: server ids are added and nothing is removed, so an app
     * reported once stays local.
     */
    public Set<String> installedApps;
    /**
     * Guarded by its own monitor in addListener and notifyInstalledAppsUpdated, not by the
     * instance lock.
     */
    public LinkedList<Elephant.Listener> listeners;
    public TTPAppInfo appInfo;
    public TTPLocalStorage localStorage;
    public PrivacySettings privacySettings;
    /**
     * True once this session's request has been claimed, even if that request then fails.
     */
    public boolean sessionFetched;

    /**
     * Leaves every field null or false, so fetchInstalledApps finds no TTID and returns unless
     * ttid is assigned directly.
     */
    public TTPElephantImpl() {

    }

    public TTPElephantImpl(final TTPServiceManager.ServiceMap services, final JSONObject customSettings) {
        Log.d(TAG, "Elephant start.");
        appInfo = services.getService(TTPAppInfo.class);

        localStorage = new TTPLocalStorage(appInfo.getActivity());
        // A copy: the set that preferences hand out must not be edited.
        installedApps = new HashSet<>(localStorage.getStringSet("installedApps"));
        if (installedApps != null) {
            Log.d(TAG, "installedApps " + installedApps.toString());

        }
        listeners = new LinkedList<>();
        connectorFactory = services.getService(TTPHttpConnectorFactory.class);

        final TTPAppLifeCycleMgr lifeCycle = services.getService(TTPAppLifeCycleMgr.class);

        lifeCycle.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                if(TTPSessionMgr.isNewSession(sessionState)) {
                    // An app-start session keeps the flag as it is, so a fetch already made since
                    // construction counts for that session; any later new session clears the flag
                    // so one more request may go out.
                    if(sessionState != TTPSessionMgr.SessionState.APP_START) {
                        sessionFetched = false;
                    }
                    // Run on a separate thread because the fetch waits on a network post.
                    fetchInstalledAppsNonBlocking();
                    Log.d(TAG, "Elephant onResume");
                }
            }
        });

        final TTPConfiguration configService = services.getService(TTPConfiguration.class);
        JSONObject config = configService.getConfiguration("elephant");
        // Null when the configuration has no "serverDomain" entry; the request URL is then null
        // too.
        serverDomain = config.optString("serverDomain", null);

        // A TTID the provider already holds is handed over at once, so the server domain is set first.
        privacySettings = services.getService(PrivacySettings.class);
        // The privacy settings service must also implement TTIDProvider, or this cast throws.
        if (privacySettings != null) {
            ((TTIDProvider) privacySettings).registerToTTID(this);
        }
    }
    /**
     * Resolves the TTID, claims the session's single attempt, posts the TTID to the server and
     * merges the returned ids into the set. It can be called from any thread, and the listeners
     * are notified on the thread that runs it.
     */
    public final void fetchInstalledApps() {
        if(ttid == null) { //in case listner wasn't fired already
            ttid = privacySettings != null ? ((TTIDProvider) privacySettings).getTTID() : null;
        }
        if(ttid == null) {
            Log.d(TAG, "requestServerForInstalledApps - can't send server request, don't have TTID yet");
            return;
        }
        if(ttid.equals("anonymous")) {
            Log.d(TAG, "requestServerForInstalledApps - can't send server request, TTID is anonymous");
            return;
        }
        // Check and set happen under one lock, so fetches started by a resume and by TTID receipt
        // at the same time send only one request.
        synchronized (this) {
            if (sessionFetched) {
                Log.d(TAG, "requestServerForInstalledApps - already try to fetch this session");
                return;
            }
            // Claimed before the request, so a missing connector factory, an error response or a
            // parse failure still uses up this session's attempt.
            sessionFetched = true;
        }
        if(installedApps == null) {
            installedApps = new HashSet<>();
        }
        try {
            if(connectorFactory == null) {
                return;
            }

            HttpConnector httpConnector = connectorFactory.createHttpConnector();
            JSONObject postData = new JSONObject();
            postData.put("ttId", ttid);
            // For example, domain "D" and app id "A" give "D/elephant/register/google/A".
            String url = serverDomain != null ? serverDomain + "/elephant/register/google/" + appInfo.getAppId() : null;
            Pair<Integer, String> response = httpConnector.postData(url,
                    postData.toString(),
                    4000,
                    true);
            // Only a 200 status with a body is parsed; any other outcome is logged and leaves the
            // set unchanged.
            if (response != null && response.first == HttpURLConnection.HTTP_OK && response.second != null) {

                JSONObject jsonResponse = new JSONObject(response.second);
                // A missing or non-array "installedApps" entry means no merge, no save and no
                // listener call.
                JSONArray installedAppsJson = jsonResponse.optJSONArray("installedApps");
                if (installedAppsJson != null) {
                    synchronized (this) {
                        for (int i = 0; i < installedAppsJson.length(); i++) {
                            String value = installedAppsJson.getString(i);
                            if (value != null) {
                                installedApps.add(value);
                            }
                        }
                    }
                    if (installedApps != null) {
                        Log.d(TAG, "updateInstalledApps installedApps " + installedApps.toString());
                    }

                    // Saves the whole merged set, so the next start begins with these ids cached.
                    localStorage.setStringSet("installedApps", installedApps);
                    notifyInstalledAppsUpdated();
                }
            } else {
                Log.e(TAG, "server returned null response");
            }

        } catch (JSONException e) {
            Log.e(TAG, "faled to parse json response. Exception - " + e.getMessage());
            e.printStackTrace();
        }
    }
    private void fetchInstalledAppsNonBlocking() {
        // Each call starts a fresh thread; overlapping fetches are held to one request by
        // sessionFetched.
        new Thread(new InstalledAppsRunnable(this)).start();
    }

    @Override
    public void addListener(Elephant.Listener listener) {
        synchronized (listeners) {

            Log.v(TAG, "addListener: " + listener.getClass().getSimpleName());
            listeners.add(listener);
        }
    }

    public final void notifyInstalledAppsUpdated() {
        // Listeners are called while the list lock is held, so an addListener on another thread
        // waits until every listener has been notified.
        synchronized (listeners) {
            Iterator<Elephant.Listener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Elephant.Listener listener = iterator.next();
                listener.onInstalledAppsUpdated();
            }
        }
    }

    /**
     * The host app's own id always counts as local. Other ids are checked against the merged set,
     * which starts as the cached one.
     */
    @Override
    public boolean isLocalApp(String bundle) {
        boolean result;
        synchronized (this) {
            if (bundle != null && bundle.equals(appInfo.getAppId())) {
                result = true;
            } else {
                // Shares the instance lock with the merge in fetchInstalledApps, so a lookup never
                // reads the set halfway through an update.
                result = installedApps != null && installedApps.contains(bundle);
                Log.v("isLocalApp", "isLocalApp, bundle is:" + bundle + " is local: " + (result ? "yes" : "no"));
            }
        }

        return result;

    }

    @Override
    public void onReceivedTTID(String ttid) {
        // Stored before the thread starts so the fetch can read it; a later id replaces it, but
        // sessionFetched still limits requests to one per session.
        this.ttid = ttid;
        Log.d(TAG, "Elephant onReceivedTTID");
        fetchInstalledAppsNonBlocking();
    }

}
