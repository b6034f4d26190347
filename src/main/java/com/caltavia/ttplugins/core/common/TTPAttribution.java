/*
 * Reports the install's attribution to the game at most once, and only within 24 hours of install.
 * handleAttributionReportToGame reports a non-organic install at once. For an organic install it
 * starts a retry chain: scheduleRetry waits, getAttributionData queries the attribution server on
 * a background thread, and each failure schedules the next delay until the delay list runs out.
 * Every successful report sets analytics user properties, asks for a mid-session config fetch,
 * saves the campaign values, calls the messenger and then stores the reported flag. Analytics and
 * the MMP service are only filled in by onSetupComplete.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.delegates.AttributionUnityMessenger;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TTPAttribution class provides functionality for handling installation attribution in
 * TTPlugins.
 *
 * <p>It is responsible for reporting the gathered installation attribution to the game.
 */
public class TTPAttribution implements TTPSetupListener {
  private static final String TAG = "TTPAttribution";
  /**
   * This is 24 × 60 × 60 × 1000 ms; an install older than this is never reported.
   */
  private static final long TIME_SINCE_INSTALL_FOR_ATTRIBUTION = 86400000L; // 24 hours
  /**
   * This local storage key holds the flag that blocks any further report once one has been
   * delivered.
   */
  private static final String ATTRIBUTION_REPORTED_TO_GAME = "attributionReportedToGame";
  private static final String SAVED_UA_CAMPAIGN = "savedUaCampaign";
  private static final String SAVED_CAMPAIGN_NAME = "savedCampaignName";
  private static final String SAVED_MEDIA_SOURCE = "savedMediaSource";
  private AppsFlyer mMmpService;
  private Timer mRetryTimer;
  /**
   * This is the index into mRetryDelaysList. This class only increments it, so each instance walks
   * the list once.
   */
  private int mRetries;
  private final String mDomain; // used with server requests
  /**
   * The timeout is in seconds and is turned into milliseconds for each request.
   */
  private int mTimeout = 5; // seconds
  private final ArrayList<Integer> mRetryDelaysList;
  private final TTPLocalStorage mLocalStorage;

  private final TTPHttpConnectorFactory mHttpConnectorFactory;

  private Analytics mAnalytics;

  protected TTPAppInfo mAppInfo;
  protected TTPGameTimeManager mGameTimeManager;

  /**
   * Creates a new TTPAttribution instance.
   *
   * @param serviceMap The service manager providing access to the required services.
   * @param configuration The TTPlugins configuration.
   */
  public TTPAttribution(TTPServiceManager.ServiceMap serviceMap, TTPConfiguration configuration) {
    mRetries = 0;
    // These default waits are in seconds. A non-empty attributionRetryThresholds array replaces
    // them entirely, and optInt turns non-numeric entries into 0.
    mRetryDelaysList = new ArrayList<>(
        Arrays.asList(20, 10, 10, 10, 10, 60, 120, 360));

    TTPServiceManager serviceManager = serviceMap.getService(TTPServiceManager.class);
    // Registering here is what later delivers Analytics and the MMP service through
    // onSetupComplete.
    serviceManager.addSetupListener(this);

    mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);

    mAppInfo = serviceMap.getService(TTPAppInfo.class);

    // If attributionDomain is missing, the default domain written here is used. An empty value
    // turns off the server lookup in getAttributionData.
    mDomain = configuration.getConfiguration("additionalConfig")
        .optString("attributionDomain", "ttplugins.ttpsdk.info");

    mTimeout = configuration.getConfiguration("additionalConfig")
        .optInt("attributionTimeout", mTimeout);

    JSONArray delayValues = configuration.getConfiguration("additionalConfig")
        .optJSONArray("attributionRetryThresholds");
    if (delayValues != null && delayValues.length() > 0) {
      mRetryDelaysList.clear();
      for (int i = 0; i < delayValues.length(); i++) {
        mRetryDelaysList.add(delayValues.optInt(i));
      }
    }

    mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);

    mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
  }

  /**
   * Timer.cancel discards any scheduled task and ends the timer thread once a running task
   * finishes, which is why this can also be called from inside the task.
   */
  private void cancelRetry() {
    if (mRetryTimer != null) {
      mRetryTimer.cancel();
      mRetryTimer = null;
    }
  }

  /**
   * With an empty domain the response handler gets null, which does nothing and schedules no
   * retry, so the lookup simply stops.
   */
  private void getAttributionData(final AttributionUnityMessenger messenger, final String mmpId) {
    Log.d(TAG, "getAttributionData: called: mmpId=" + mmpId);
    if (mDomain.isEmpty()) {
      Log.d(TAG, "getAttributionData: empty domain, cannot get attribution data");
      handleAttributionResponse(null, messenger);
      return;
    }

    new Thread(new Runnable() {
      @Override
      public void run() {
        // This is a GET to domain + "/attribution/gp/" + appId + "?mmp_id=" + mmpId, with the
        // timeout in milliseconds.
        Pair<Integer, String> result = mHttpConnectorFactory
            .createHttpConnector().getData(mDomain + "/attribution/gp/" + 
            mAppInfo.getAppId() + "?mmp_id=" + mmpId, mTimeout * 1000, false);
        // A null result, any non-200 code or an empty body all count as "not yet" and lead to the
        // next retry.
        if (result == null || result.first != HttpURLConnection.HTTP_OK || result.second == null) {
          Log.d(TAG, "getAttributionData: failed to get attribution data from " +
              mDomain + ", response code: " + result);
          scheduleRetry(messenger, mmpId);
          return;
        }

        try {
          JSONObject responseJson = new JSONObject(result.second);
          Log.d(TAG, "getAttributionData: raw response = " + result.second);

          boolean found = responseJson.optBoolean("found", false);
          String statusMessage = responseJson.optString("statusMessage", "");

          if (found) {
            // If found is true but there is no event object, optJSONObject gives null; the handler
            // then does nothing and no further retry is scheduled.
            JSONObject attributionEvent = responseJson.optJSONObject("attributionEvent");
            Log.d(TAG, "getAttributionData: successfully got attribution data from " +
                mDomain + ": " + attributionEvent);
            handleAttributionResponse(attributionEvent, messenger);
          } else {
            Log.d(TAG, "getAttributionData: no attribution data found from " +
                mDomain + ", status message: " + statusMessage);
            scheduleRetry(messenger, mmpId);
          }
        } catch (JSONException e) {
          Log.e(TAG, "getAttributionData: failed to parse attribution data from " +
              mDomain + ", exception: " + e.getMessage());
          scheduleRetry(messenger, mmpId);
        }
      }
    }).start();
  }

  /**
   * Missing fields become "NA". The flag is written last, after the messenger call, so a report is
   * only marked done once it has been delivered. This needs onSetupComplete to have set
   * mMmpService.
   */
  private void handleAttributionResponse(JSONObject attributionEvent,
      AttributionUnityMessenger messenger) {
    if (attributionEvent != null) {
      JSONObject data = mMmpService.parseAttributionData(attributionEvent);
      String mediaSource = data.optString("mediaSource", "NA");
      String campaignName = data.optString("campaign", "NA");
      String campaignId = data.optString("campaignId", "NA");
      setUserProperties(mediaSource, campaignName, campaignId);

      triggerMidSessionConfigFetch();

      mLocalStorage.setString(SAVED_UA_CAMPAIGN, campaignId);
      mLocalStorage.setString(SAVED_CAMPAIGN_NAME, campaignName);
      mLocalStorage.setString(SAVED_MEDIA_SOURCE, mediaSource);

      messenger.onInstallationChanged(campaignId, campaignName, mediaSource);
      mLocalStorage.setBoolean(ATTRIBUTION_REPORTED_TO_GAME, true);
    }
  }

  private boolean hasExceededInstallThreshold() {
    long sinceInstall = mGameTimeManager.now() - mGameTimeManager.getInstallTime();
    Log.d(TAG, "hasExceededInstallThreshold: time since install: " + sinceInstall + " ms");
    // Example: an install 90,000,000 ms ago is past the 86,400,000 ms threshold, so this returns
    // true; exactly 24 hours is not past it.
    return sinceInstall > TIME_SINCE_INSTALL_FOR_ATTRIBUTION;
  }

  private void scheduleRetry(AttributionUnityMessenger messenger, String mmpId) {
    // Cancelling first keeps at most one pending retry timer.
    cancelRetry();
    mRetryTimer = new Timer();
    long delay = mRetryDelaysList.get(mRetries) * 1000L;
    // deduct time that already passed since session started
    if (mRetries == 0) {
      // Only the first wait counts the time already spent in the session: with the default 20 s
      // and a session 8 s old, the delay is 12,000 ms, and a session 30 s old gives 0.
      delay = Math.max(0, delay - mGameTimeManager.getTimeSinceSessionStart());
    }
    Log.d(TAG, "scheduleRetry: scheduling retry #" +
        mRetries + " in " + delay + " ms");
    mRetryTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The timer ends with this task; a retry that fails again schedules a new one.
        cancelRetry();
        mRetries++;
        // Retry
        if (mRetries < mRetryDelaysList.size()) {
          getAttributionData(messenger, mmpId);
        }
        // Give up
        else {
          Log.d(TAG, "getAttributionData: max retries reached, giving up");
          // This event is only logged if Analytics arrived through onSetupComplete.
          if (mAnalytics != null) {
            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE,
                "serverAttributionNotFound", null, false, false);
          }
        }
      }
    }, delay);
  }

  /**
   * Set UserProperties in analytics for analytics purpose.
   * 
   * @param mediaSource Media source name in String
   * @param campaignName Campaign name in String
   * @param campaignId Campaign Id in String
   * Function sets uaMediaSource and uaCampaign property in 
   * analytics using setUserProperties only if mAnalytics is not null
   */
  private void setUserProperties(String mediaSource, String campaignName, String campaignId) {
    HashMap<String, String> userProps = new HashMap<>();
    // An empty or null campaign id falls back to the campaign name for the uaCampaign property.
    if (campaignId == null || campaignId.isEmpty()) {
      campaignId = campaignName;
    }
    userProps.put("uaMediaSource", mediaSource);
    // for mintegral shorten campaign value to its last 35 characters
    if (mediaSource.toLowerCase().contains("mintegral") && campaignId.length() > 35) {
      // A 50-character id keeps its last 35 characters, from index 15 to the end.
      campaignId = campaignId.substring(campaignId.length()-35);
    }
    userProps.put("uaCampaign", campaignId);
    Log.d(TAG, "reportAttributionEventToFirebase:set firebase properties " + userProps);
    if (mAnalytics != null) {
      mAnalytics.setUserProperties(userProps);
    }
  }

  /**
   * Used to trigger a mid session config fetch.
   * mAnalytics.triggerMidSessionConfigFetch() method is called with reason as 
   * MSFTR_ATTRIBUTION only if mAnalytics is not null
   */
  private void triggerMidSessionConfigFetch() {
    // Before setup completes there is no Analytics, so no fetch is requested.
    if (mAnalytics != null) {
      mAnalytics.triggerMidSessionConfigFetch(
          Analytics.MidSessionFetchTriggerReason.MSFTR_ATTRIBUTION);
    }
  }

  /**
   * Handles the attribution reporting to the game.
   *
   * @param messenger The AttributionUnityMessenger for accessing Unity callbacks.
   * @param mmpId The MMP ID.
   * @param campaignId The campaign ID.
   * @param installerStoreCampaignName The installer store campaign name.
   * @param uaMediaSource The UA media source.
   */
  public void handleAttributionReportToGame(AttributionUnityMessenger messenger, 
      String mmpId, String campaignId, String installerStoreCampaignName, 
      String uaMediaSource) {
    Log.d(TAG, "handleAttributionReportToGame: called with mmpId=" + mmpId +
        ", campaignId=" + campaignId + ", campaign=" + installerStoreCampaignName +
        ", mediaSource=" + uaMediaSource);
    // The guards run in order: no messenger, install older than 24 hours, then already reported;
    // any of them ends the call without a report.
    if (messenger == null) {
      Log.d(TAG, "handleAttributionReportToGame: no messenger, cannot report attribution to game");
      return;
    }
    if (hasExceededInstallThreshold()) {
      Log.d(TAG, "handleAttributionReportToGame: time since install passed, " +
          "will not report attribution to game");
      return;
    }
    if (mLocalStorage.getBoolean(ATTRIBUTION_REPORTED_TO_GAME, false)) {
      Log.d(TAG, "handleAttributionReportToGame: attribution already reported to game, " +
          "will not report again");
      return;
    }

    // The organic check ignores case. It does not query the server at once: it goes through
    // scheduleRetry, so the first request waits for the first delay, less the session time.
    if (uaMediaSource.equalsIgnoreCase("organic")) {
      Log.d(TAG, "handleAttributionReportToGame: organic install, " +
          "will go out to server to resolve attribution");
      scheduleRetry(messenger, mmpId);
    } else {
      Log.d(TAG, "handleAttributionReportToGame: " +
          "calling onInstallationChanged with campaignId = " + campaignId +
          ", campaignName = " + installerStoreCampaignName +
          " and mediaSource = " + uaMediaSource );
      // The other sources are reported at once, with the same steps and order as
      // handleAttributionResponse but using the values passed in.
      setUserProperties(uaMediaSource, installerStoreCampaignName, campaignId);
      triggerMidSessionConfigFetch();
      mLocalStorage.setString(SAVED_UA_CAMPAIGN, campaignId);
      mLocalStorage.setString(SAVED_CAMPAIGN_NAME, installerStoreCampaignName);
      mLocalStorage.setString(SAVED_MEDIA_SOURCE, uaMediaSource);
      messenger.onInstallationChanged(campaignId , installerStoreCampaignName, uaMediaSource);
      mLocalStorage.setBoolean(ATTRIBUTION_REPORTED_TO_GAME, true);
    }

  }

  @Override
  public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
    Log.d(TAG, "onSetupComplete");

    mAnalytics = serviceMap.getService(Analytics.class);
    mMmpService = serviceMap.getService(AppsFlyer.class);
  }
}
