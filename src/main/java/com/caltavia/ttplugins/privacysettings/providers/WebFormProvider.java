/*
 * Base for providers that show a privacy web form from the app's bundled assets. The constructor
 * resolves the asset path, or leaves it null when the asset is missing. showWebForm opens at most
 * one TTPFormWebView at a time, wires the consent and CCPA form actions plus an optional extra
 * action, and appends query parameters. Closing the form clears formOpen and notifies Unity, and a
 * back press while it is open closes it.
 */
package com.caltavia.ttplugins.privacysettings.providers;

import android.content.res.AssetManager;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;
import com.caltavia.ttplugins.privacysettings.consent.CcpaConsentManager;
import com.caltavia.ttplugins.privacysettings.consent.ConsentManager;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;

import javax.annotation.Nullable;

import org.json.JSONObject;

public abstract class WebFormProvider extends AppLifeCycleOptionalListener {
    private static final String TAG = "ConsentProviderTTPWebForm";

    public final TTPAppInfo appInfo;
    public final CachedConsentState consentConfig;
    public final String store;
    /**
     * Guards against opening a second form. showWebForm sets it and onFormClosed clears it.
     */
    public boolean formOpen = false;
    /**
     * Absolute asset URL of the bundled form, or null when the asset is missing.
     */
    public String formUrl;

    @Nullable
    public Analytics analytics;

    @Nullable
    public PopupNotifier popupNotifier;

    public CcpaConsentManager ccpaSender;
    public TTPFormWebView webView;

    public AudienceInfo audienceInfo;

    public ConsentManager consentSender;

    /**
     * Registered as the web view's delegate; the JSON it receives is not read.
     */
    public final void onFormClosed(PrivacySettingsDelegate delegate, JSONObject jsonObject) {
        formOpen = false;
        if (delegate != null)
            delegate.messenger.unitySendMessage("OnPrivacySettingsPopUpClosed", "");
    }

    /**
     * A non-empty localFormUrl replaces the asset form only while the network is available.
     * Nothing happens when no URL is left or a form is already open. ccpaSender and
     * consentSender must be set before the first call.
     */
    public final void showWebForm(@Nullable String localFormUrl,
                               @Nullable PrivacySettingsDelegate delegate,
                               @Nullable TTPFormWebView.TTPFormAction action) {
        Log.d(TAG, "showPrivacyFormWebView::");
        String formUrl = this.formUrl;
        if (TTPUtils.isNetworkAvailable(appInfo.getActivity()) &&
                localFormUrl != null && !localFormUrl.isEmpty()) {
            formUrl = localFormUrl;
        }
        if (formUrl == null || formOpen) {
            return;
        }
        formOpen = true;
        // Each opening builds a new web view, replacing the reference that onBackPressed uses.
        webView = new TTPFormWebView(store);
        webView.setDelegate(jsonObject -> onFormClosed(delegate, jsonObject));
        ccpaSender.registerFormActions(webView);
        consentSender.registerFormActions(webView);

        if (action != null) {
            // add external handler for caller
            webView.mapAction(action.actionName, action.action);
        }

        formUrl += "?consentType=" + consentConfig.consentType.toString() +
                "&store=" + store + "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion();

        webView.start(formUrl, appInfo.getActivity());
    }

    public WebFormProvider(TTPAppInfo appInfo, CachedConsentState cachedConsentState,
                              String store, boolean tcfForm) {
        this.appInfo = appInfo;
        this.consentConfig = cachedConsentState;
        this.store = store;
        // Selects the TCF or plain form folder. The existence check below needs the bare
        // asset-relative path.
        this.formUrl = tcfForm ? "privacyFormTCF/index.html" : "privacyForm/index.html";
        AssetManager assetManager = TTPFileUtils.getAssetManager(appInfo.getActivity());
        if (!TTPUtils.fileExistsInAssets(formUrl, assetManager)) {
            formUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        } else {
            formUrl = "file:///android_asset/" + formUrl;
        }
    }

    @Override
    public final boolean onBackPressed() {
        if (formOpen) {
            webView.closeWebView(null);
            return true;
        }
        return false;
    }
}
