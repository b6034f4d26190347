/*
 * Opens another app, a store page or a URL for the game. OpenAppImpl picks one of three paths:
 * with neither bundle id nor URL it opens this app's own market page, falling back to the web
 * store page; with an installed bundle id it launches that app; otherwise it builds a view URL
 * from appUrl or from a store prefix plus the bundle id, and starts it. A tracking-host link is
 * rewritten into a store URL that carries its query as the referrer, while sendLinkToAppsFlyer
 * sends the original link as a GET on a separate thread.
 */
package com.caltavia.ttplugins.core.common;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class TTPAppLauncher {
  private static final String TAG = "TTPAppLauncher";
  private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
  private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";

  /**
   * Returns true for a 200 response, and also for a 302 (which only adds an error log), and false
   * for any other code or any exception; the connection is always disconnected in the finally
   * block.
   */
  private boolean sendLinkToAppsFlyer(String urlStr, String userAgent) {
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(urlStr);
      if (urlStr.startsWith("http://")) {
        urlConnection = (HttpURLConnection) url.openConnection();
      } else {
        urlConnection = (HttpsURLConnection) url.openConnection();
      }
      urlConnection.setRequestProperty("User-Agent", userAgent);
      urlConnection.connect();
      int responseCode = urlConnection.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_OK) {
        return true;
      } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
        Log.e(TAG,
            "Appsflyer tracking link was sent but redirect=false param was missing from link");
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "sendLinkToAppsflyer: " + e.getMessage());
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return false;
  }

  /**
   * Catches and logs any exception from the main path, so the caller never sees a failure; the
   * rate-us path has its own handling.
   */
  public void OpenAppImpl(String appStore, String bundleId, String appUrl, Context context) {
    // With no target at all, this is treated as a request for this app's own store page, and only
    // the "google" store is handled.
    if (bundleId == null && appUrl == null) {
      if (context != null && appStore != null && appStore.equals("google")) {
        String packageName = context.getPackageName();
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=" + packageName));
          // NEW_TASK is needed because the context may not be an Activity, and Android refuses to
          // start an activity from a non-Activity context without it.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
          // No market handler is installed, so the same page is opened as an https store URL
          // instead.
          context.startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
      } else {
        Log.e(TAG, "Rate us call failed - context is " +
          (context != null ? "not null" : "null") + ", store = " + appStore);
      }
      return;
    }
    try {
      Intent intent = null;
      // getLaunchIntentForPackage returns null when the package is not installed or has no
      // launcher activity, which sends control to the URL branch.
      if (bundleId != null)
        intent = context.getPackageManager()
          .getLaunchIntentForPackage(bundleId);
      if (intent != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      } else {
        if (appUrl != null && !appUrl.isEmpty()) {
          if (!(appUrl.startsWith("http://") || appUrl.startsWith("https://"))) {
            appUrl = "http://" + appUrl;
          }

          if (appUrl.startsWith("https://app.appsflyer.com") ||
              appUrl.startsWith("http://app.appsflyer.com")) {
            // The tracking link is sent separately; the store page is opened with the referrer.
            String trackingUrl = appUrl;
            // Both parameters are appended with '&', so the link is expected to have a query
            // already: "...?pid=a" becomes "...?pid=a&redirect=false&is_s2s=true".
            if (!trackingUrl.contains("redirect=false")) {
              trackingUrl = trackingUrl + "&redirect=false";
            }
            if (!trackingUrl.contains("is_s2s=true")) {
              trackingUrl = trackingUrl + "&is_s2s=true";
            }
            String[] urlParts = appUrl.split("\\?");
            if (urlParts.length > 1) {
              String mainPart = urlParts[0];
              String params = urlParts[1];
              int lastSlashPos = mainPart.lastIndexOf("/");
              String appidPart = mainPart.substring(lastSlashPos + 1);
              String encodedParams = URLEncoder.encode(params, "UTF-8");
              appUrl = GOOGLE_PREFIX + appidPart + "&referrer=" + encodedParams;
              // The WebView's user agent is read so that the tracking request looks like it came
              // from the device's browser.
              String userAgent = new WebView(context).getSettings().getUserAgentString();
              // This is a copy of trackingUrl that never changes, so the anonymous Runnable can
              // capture it.
              String modifiedAppUrl = trackingUrl;
              // The request runs on a new thread because Android forbids network calls on the main
              // thread; the store page opens without waiting for it.
              new Thread(new Runnable() {
                public void run() {
                  if (sendLinkToAppsFlyer(modifiedAppUrl, userAgent)) {
                    Log.d(TAG,
                        "TTPAppLauncher::OpenAppImpl - AppsFlyer tracking link get request was sent successfully.");
                  } else {
                    Log.e(TAG, "TTPAppLauncher::OpenAppImpl - AppsFlyer tracking link get request failed.");
                  }
                }
              }).start();
            }
          }
        } else {
          // With no URL, the store name decides the prefix, which is then followed by the bundle
          // id.
          if (appStore.compareTo("amazon") == 0) {
            appUrl = AMAZON_PREFIX + bundleId;
          } else if (appStore.compareTo("google") == 0) {
            appUrl = GOOGLE_PREFIX + bundleId;
          } else {
            Log.e(TAG, "unknow store: " + appStore);
            return;
          }
        }
        String defaultRedirectBundleId = null;
        String defaultRedirectActivity = null;
        intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appUrl));
        List<ResolveInfo> resolveInfos = context.getPackageManager()
          .queryIntentActivities(intent, 0);
        // With no match the code only logs here; startActivity below still runs, and its
        // ActivityNotFoundException is logged by the catch.
        if (resolveInfos.size() == 0) {
          Log.e(TAG, "TTPAppLauncher::OpenAppImpl failed to open url: " + appUrl +
            " no matching Intent Activities");
        } else if (resolveInfos.size() > 1) {
          // With several matches the intent is pinned to the first match, unless any match is
          // marked as a default; in that case the activity name is cleared, no component is set,
          // and the system resolves the intent itself.
          defaultRedirectBundleId = resolveInfos.get(0).activityInfo.packageName;
          defaultRedirectActivity = resolveInfos.get(0).activityInfo.name;
          for (ResolveInfo resolveInfo : resolveInfos) {
            if (!resolveInfo.isDefault) {
              continue;
            }
            defaultRedirectActivity = null;
            break;
          }
          if (defaultRedirectBundleId != null && defaultRedirectActivity != null) {
            ComponentName componentName = new ComponentName(
              defaultRedirectBundleId,
              defaultRedirectActivity
            );
            intent.setComponent(componentName);
            intent.addCategory("android.intent.category.BROWSABLE");
          }
        }
        context.startActivity(intent);
      }
    } catch (Exception ex) {
      Log.e(TAG, "TTPAppLauncher::OpenAppImpl failed to open, exception: " + ex.getMessage());
    }
  }
}
