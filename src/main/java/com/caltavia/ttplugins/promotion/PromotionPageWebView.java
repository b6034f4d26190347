/*
 * Web view form that shows a downloaded promotion skin and turns the page's actions into native
 * calls. The constructor maps the click, impressions, analytics and playSound actions to handler
 * methods and routes close to closeWebView. The click and impression handlers call back into
 * promotionPage and read target.location, so both must be set before the page sends those actions.
 * start records the skin's local directory, which playSound uses to resolve sound files, and a
 * single static MediaPlayer is shared by all instances.
 */
package com.caltavia.ttplugins.promotion;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppLauncher;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPageWebView extends TTPFormWebView {
    public final Analytics analytics;
    /**
     * Skin folder set in start; playSound resolves file names relative to it.
     */
    public String directory;
    public PromotionPage promotionPage;
    public PromotionTarget target;
    /**
     * Static, so a new sound from any instance releases the player that is still held.
     */
    public static MediaPlayer mediaPlayer;

    /**
     * Immutable description of a promotion placement; only location is read in this class.
     */
    public static final class PromotionTarget {
        public final long delayMillis;
        public final String location;
        public final String name;
        public final float weight;

        public PromotionTarget(String location, String name, long delayMillis, float weight) {
            this.location = location;
            this.name = name;
            this.delayMillis = delayMillis;
            this.weight = weight;
        }
    }

    public PromotionPageWebView(String skinUrl, Analytics analytics) {
        super(skinUrl);
        this.analytics = analytics;
        mapAction("click", new TTPFormWebView.TTFormAction() {
            @Override
            public final void doAction(JSONObject data) {
                PromotionPageWebView.this.handleActionClick(data);
            }
        });
        mapAction("impressions", new TTPFormWebView.TTFormAction() {
            @Override
            public final void doAction(JSONObject data) {
                PromotionPageWebView.this.handleActionImpressions(data);
            }
        });
        mapAction("analytics", new TTPFormWebView.TTFormAction() {
            @Override
            public final void doAction(JSONObject data) {
                PromotionPageWebView.this.handleActionAnalytics(data);
            }
        });
        mapAction("playSound", new TTPFormWebView.TTFormAction() {
            @Override
            public final void doAction(JSONObject data) {
                PromotionPageWebView.this.handleActionPlaySound(data);
            }
        });
        // Routes the form's close to closeWebView, passing the close data along.
        setDelegate(new TTPFormWebView.TTFormDelegate() {
            @Override
            public final void onClosed(JSONObject data) {
                PromotionPageWebView.this.closeWebView(data);
            }
        });
    }

    /**
     * id, link and adUnitId are each optional and logged when missing. If id or link is present,
     * TTPAppLauncher opens the app or store page and the click is recorded; the web view then
     * closes whenever the fields parse without error.
     */
    public final void handleActionClick(JSONObject action) {
        String id = null;
        try {
            if (!action.has("id")) {
                Log.e("PromotionPageWebView", "missing 'id' in action 'click'");
            } else {
                id = action.getString("id");
            }
            String link = null;
            if (!action.has("link")) {
                Log.e("PromotionPageWebView", "missing 'link' in action 'click'");
            } else {
                link = action.getString("link");
            }
            String adUnitId = null;
            if (!action.has("adUnitId")) {
                Log.e("PromotionPageWebView", "missing 'adUnitId' in action 'click'");
            } else {
                adUnitId = action.getString("adUnitId");
            }
            if (link != null || id != null) {
                Log.d("PromotionPageWebView", "onReceive appShelf link id: " + id + ", link: " + link + ", adUnitId: " + adUnitId);
                TTPAppLauncher appLauncher = new TTPAppLauncher();
                appLauncher.OpenAppImpl(this.mStore, id, link, this.mActivity);
                // The click is counted only after a launch attempt, under the target's location.
                this.promotionPage.handleClick(this.target.location, adUnitId);
            }
            // Closing also happens for a click with neither id nor link.
            closeWebView(action);
        } catch (JSONException e) {
            Log.e("PromotionPageWebView", "failed to parse action 'storeAppId', exception: " + e.getMessage());
        }
    }

    /**
     * Forwards each non-null, non-empty impression URL to the page listener, then logs an
     * impression for each listed ad unit id. A missing impressionUrls only skips the URLs. A
     * missing adUnitIds is logged, then getJSONArray throws into the catch, so no unit impressions
     * are sent.
     */
    public final void handleActionImpressions(JSONObject action) {
        try {
            if (!action.has("impressionUrls")) {
                Log.e("PromotionPageWebView", "an impressions action was sent without impressionUrls - will not send impression requests");
            } else {
                JSONArray impressionsArr = action.getJSONArray("impressionUrls");
                if (impressionsArr != null) {
                    for (int i = 0; i < impressionsArr.length(); i++) {
                        if (!impressionsArr.isNull(i)) {
                            String impressionUrl = impressionsArr.getString(i);
                            if (!TextUtils.isEmpty(impressionUrl)) {
                                this.promotionPage.listener.onImpression(impressionUrl);
                            }
                        }
                    }
                }
            }
            if (!action.has("adUnitIds")) {
                Log.e("PromotionPageWebView", "failed to parse action 'impressions', 'adUnitIds' is missing");
            }
            JSONArray adUnitIdsArr = action.getJSONArray("adUnitIds");
            ArrayList<String> adUnitIds = new ArrayList<>();
            for (int i = 0; i < adUnitIdsArr.length(); i++) {
                adUnitIds.add(adUnitIdsArr.getString(i));
            }
            this.promotionPage.sendImpressions(adUnitIds);
        } catch (JSONException e) {
            Log.e("PromotionPageWebView", "failed to parse action 'impressions', exception: " + e.getMessage());
        }
    }

    /**
     * Sends one event to the analytics provider the page names. It needs analytics, eventName, a
     * known provider (ddna, ttanalytics or firebase) and a params object; otherwise it returns
     * without logging. params gets mode set to NA before sending.
     */
    public final void handleActionAnalytics(JSONObject action) {
        try {
            if (this.analytics == null) {
                return;
            }
            if (!action.has("eventName")) {
                Log.e("PromotionPageWebView", "failed to parse action 'analytics', 'eventName' is missing");
                return;
            }
            Log.d("PromotionPageWebView", "handleActionAnalytics:action=" + action);
            String eventName = action.getString("eventName");
            // 0 means no recognized provider, so a missing or unknown provider name sends nothing.
            long providerId = 0;
            if (action.has("provider")) {
                String providerName = action.getString("provider");
                if (providerName.equals("ddna")) {
                    providerId = Analytics.ANALYTICS_TARGET_DELTA_DNA;
                } else if (providerName.equals("ttanalytics")) {
                    providerId = Analytics.ANALYTICS_TARGET_TT_ANALYTICS;
                } else if (providerName.equals("firebase")) {
                    providerId = Analytics.ANALYTICS_TARGET_FIREBASE;
                }
            }
            if (providerId == 0 || !action.has("params")) {
                return;
            }
            JSONObject params = action.getJSONObject("params");
            params.put("mode", "NA");
            this.analytics.logEvent(providerId, eventName, params, false, true);
        } catch (JSONException e) {
            Log.e("PromotionPageWebView", "failed to parse action 'analytics', exception: " + e.getMessage());
        }
    }

    /**
     * Plays fileName from the skin directory, releasing any previous player first so only one
     * sound plays at a time. An empty name is ignored.
     */
    public final void handleActionPlaySound(JSONObject action) {
        try {
            if (!action.has("fileName")) {
                Log.e("PromotionPageWebView", "failed to parse action 'playSound', 'fileName' is missing");
                return;
            }
            String fileName = action.getString("fileName");
            if (fileName == null || fileName.length() == 0) {
                return;
            }
            String filePath = "file://" + this.directory + "/" + fileName;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // create gives null for a file that is missing or cannot be decoded.
            mediaPlayer = MediaPlayer.create(this.mActivity, Uri.parse(filePath));
            if (mediaPlayer != null) {
                // Frees the player's resources when playback ends.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }
        } catch (JSONException e) {
            Log.e("PromotionPageWebView", "failed to parse action 'playSound', exception: " + e.getMessage());
        }
    }

    @Override
    public final void start(String skinUrl, Activity activity) {
        int lastIndex = skinUrl.lastIndexOf("/");
        // Drop the "file://" prefix and the file name to get the skin's directory.
        this.directory = skinUrl.substring(7, lastIndex);
        super.start(skinUrl, activity);
    }
}
