/*
 * Resolves which consent page a TTPFormWebView opens and recovers when that page fails to load.
 * The constructor points localForm at the bundled consentForm asset, or leaves its url null when
 * the asset is absent, and registers onWebViewError with the web view. remoteForm holds a URL
 * assigned from outside, and its setUrl adds the device language. startForm picks one of the two
 * URLs and starts the web view. A later load error swaps in the local page or closes the view.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivacySettingsConsentForm {
    private static final String TAG = "TTPGDPRExplicitConsentWebViewForm";

    public final Analytics analytics;

    /**
     * Holds one form address. The local flag is fixed at construction and decides whether setUrl
     * adds a language parameter.
     */
    public static final class FormUrlHolder {
        public final boolean local;
        public String url;
        public String version;

        public FormUrlHolder(boolean local) {
            this.local = local;
        }

        /**
         * Maps the default locale to one of ten languages the form accepts, falling back to en.
         * For example, a device set to Japanese yields en and one set to Polish yields pl.
         */
        public final String getSupportedLocale() {
            Set<String> supportedLocales = new HashSet<>(Arrays.asList("en", "es", "fr",
                    "it", "de", "ru", "tr", "pl", "pt",
                    "uk"));
            String language = Locale.getDefault().getLanguage();
            Log.d(TAG, "getSupportedLocale::languge=" + language);
            // Keeps only the part before the first hyphen; a value without a hyphen passes through
            // unchanged.
            String locale = language.split("-")[0];
            Log.d(TAG, "getSupportedLocale::locale=" + locale);
            if (!supportedLocales.contains(locale)) {
                Log.d(TAG, "getSupportedLocale::locale is not supported, will use en");
                locale = "en";
            }
            return locale;
        }

        /**
         * Null URLs and local URLs are stored exactly as given.
         */
        public final void setUrl(String url) {
            this.url = url;
            if (this.url == null || local) {
                return;
            }
            // if remote, add lang parameter to url query parameters
            try {
                URI uri = new URI(this.url);
                String lang = "lang=" + getSupportedLocale();
                String query = uri.getQuery() != null ? uri.getQuery() + "&" + lang : lang;
                this.url = new URI(uri.getScheme(), null,
                        uri.getHost(), uri.getPort(), uri.getPath(),
                        query,
                        uri.getFragment()).toString();
            } catch (URISyntaxException ignored) { }
        }
    }

    public final TTPAppInfo appInfo;
    public final FormUrlHolder localForm;
    public final FormUrlHolder remoteForm;
    public final TTPFormWebView webView;

    public PrivacySettingsConsentForm(TTPAppInfo appInfo,
                                      String consentFormVersion,
                                      TTPFormWebView webView,
                                      Analytics analytics) {
        this.appInfo = appInfo;
        this.analytics = analytics;
        AssetManager assetManager = TTPFileUtils.getAssetManager(appInfo.getActivity());
        localForm = new FormUrlHolder(true);
        remoteForm = new FormUrlHolder(false);
        localForm.version = consentFormVersion;
        // Set first as a bare asset-relative path so the existence check below can look it up in
        // the asset manager. Because the holder is local, no lang is added.
        localForm.setUrl("consentForm/index.html");
        if (!TTPUtils.fileExistsInAssets(localForm.url, assetManager)) {
            localForm.url = null;
            Log.e(TAG, "Missing from assets consentPopup.html file.");
        } else {
            // Prefixing the asset scheme turns the checked path into a URL the web view can load.
            localForm.setUrl("file:///android_asset/" + localForm.url);
        }
        this.webView = webView;
        // From here on, any load error in this web view goes through onWebViewError.
        webView.setOnReceiveWebViewErrorListener(this::onWebViewError);
    }

    /**
     * Reports the failure to analytics when one is available, then retries with the bundled form
     * in the same view. With no bundled form, the view is closed with a showWebViewFailed action
     * so the caller learns that nothing could be shown.
     */
    public final void onWebViewError(int errorCode, String description, String failingUrl) {
        Log.e(TAG, "Error loading privacy settings: " + description + " (" + errorCode + ")" + " - will try to load local consent form.");
        if (analytics != null) {
            try {
                JSONObject eventArgs = new JSONObject();
                eventArgs.put("errorDescription", description);
                analytics.logEvent(
                        1L,
                        "PrivacySettingsConsentFailedLoadingLiveUrl",
                        eventArgs,
                        false
                );
            } catch (JSONException e) {
                Log.e(TAG, "Error creating analytics event: " + e.getMessage());
            }
        }
        if (localForm.url != null) {
                // The same web view loads the local form in place of the failing page.
                webView.getWebView().loadUrl(localForm.url);
        } else {
            JSONObject actionData = new JSONObject();
            try {
                // If this put fails, closeWebView still runs, with an empty action object.
                actionData.put("type", "showWebViewFailed");
            } catch (JSONException e) {
                Log.e(TAG, "Error creating showWebViewFailed action params: " + e.getMessage());
            }
            webView.closeWebView(actionData);
        }
    }

    // returns true if a form was started, false if there is no form url
    public final boolean startForm(boolean useRemote, Activity activity, Analytics analytics) {
        // Logs through the analytics argument, not the field. Returns false only when there is
        // neither a local form nor a remote URL.
        if ((remoteForm.url == null || remoteForm.url.isEmpty()) && localForm.url == null) {
            Log.w(TAG, "Consent form URL is null, app will not resume.");
            try {
                JSONObject eventObj = new JSONObject();
                eventObj.put("consentUrlIsNull", true);
                if (analytics != null) {
                    analytics.logEvent(
                            1L,
                            "consentUrlIsNull",
                            eventObj,
                            false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        // uses the local form unless the remote form is requested and has a url, or there is no
        // local form
        if (localForm.url != null && (!useRemote || remoteForm.url == null || remoteForm.url.isEmpty())) {
            // Example: with useRemote true, an empty remote url and a local form present, the
            // local form starts. With a null local url, the remote url starts whatever useRemote
            // says.
            webView.start(localForm.url, activity);
        } else {
            webView.start(remoteForm.url, activity);
        }
        return true;
    }
}
