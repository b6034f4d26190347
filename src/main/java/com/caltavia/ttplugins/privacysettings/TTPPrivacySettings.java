/*
 * Serves privacy queries and commands for age, audience mode and consent. It builds one
 * AudienceInfo and one ConsentManagerImpl in the constructor, and every method reads or writes
 * fields of those two objects. Consent queries read the consent manager's cachedConsentState, and
 * audience queries read audienceState. Provider-specific behaviour branches on
 * consentProviderType: UMP goes to the UMP provider, and every other type goes to the web form
 * provider.
 */
package com.caltavia.ttplugins.privacysettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;
import com.caltavia.ttplugins.privacysettings.consent.ConsentManagerImpl;
import com.caltavia.ttplugins.privacysettings.consent.ConsentManager;
import com.caltavia.ttplugins.privacysettings.consent.ConsentState;
import com.caltavia.ttplugins.privacysettings.consent.PrivacySettingsConsentForm;
import com.caltavia.ttplugins.privacysettings.providers.WebFormProvider;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;

import java.util.HashMap;

import org.json.JSONObject;

public class TTPPrivacySettings
        implements PrivacySettings,
                   TTIDProvider,
                   TTPService
{
    /**
     * Holds age, audience mode, local storage and the age-set listeners used by the audience
     * methods below.
     */
    public final AudienceInfo audienceState;
    /**
     * Holds the cached consent state, the ad id, the user id, both consent providers and the Unity
     * delegate.
     */
    public final ConsentManagerImpl consentManager;

    public TTPPrivacySettings(TTPServiceManager.ServiceMap services, JSONObject globalConfig)
    {
        TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        // With no Unity messenger registered, the delegate is null, and the consent manager is
        // built with a null delegate.
        PrivacySettingsDelegate unityDelegate = unityMessenger != null
                ? new PrivacySettingsDelegate(unityMessenger)
                : null;

        TTPConfiguration configuration = services.getService(TTPConfiguration.class);
        // The TTPConfiguration service must be registered, because its result is used without a
        // null check.
        JSONObject psConfig = configuration.getConfiguration("privacySettings");

        // The audience state is built first because the consent manager's constructor takes it.
        audienceState = new AudienceInfo(services, globalConfig);
        consentManager = new ConsentManagerImpl(services, audienceState, psConfig, globalConfig,
                unityDelegate);
    }

    @Override
    public void addConsentFormListener(ConsentFormListener listener)
    {
        consentManager.consentFormListeners.add(listener);
    }

    @Override
    public void addListener(PrivacySettings.Listener listener)
    {
        consentManager.addPrivacyListener(listener);
    }

    @Override
    public void addListener(TTPIageSetListener listener)
    {
        audienceState.listeners.add(listener);
    }

    @Override
    public boolean canTrackUser()
    {
        return consentManager.isConsentFormRequired();
    }

    @Override
    public void forgetUser()
    {
        // Order: the stored client id is replaced first, then analytics and AppsFlyer are told to
        // forget the user if present, and finally the forget request is sent with true.
        ConsentManager consentSender = consentManager.consentSender;
        TTPUtils.replaceClientId(consentSender.localStorage);
        Analytics analytics = consentSender.analytics;
        if (analytics != null) {
            analytics.forgetUser();
        }
        AppsFlyer appsFlyer = consentSender.appsFlyer;
        if (appsFlyer != null) {
            appsFlyer.forgetUser();
        }
        consentSender.sendForgetRequest(true);
    }

    @Override
    public String getAdvertisingId()
    {
        String advertisingId = consentManager.adId;
        // Returns "anonymous" when there is no ad id or when limit-ad-tracking is on. Example: the
        // id is present but limitAdTracking is true, so the result is "anonymous".
        return advertisingId == null || consentManager.limitAdTracking ? "anonymous" : advertisingId;
    }

    @Override
    public int getAge()
    {
        return audienceState.age;
    }

    @Override
    public AudienceMode getAudienceMode()
    {
        return audienceState.getAudienceMode();
    }

    @Override
    public String getAudienceModeStr()
    {
        // Returns the raw stored mode string, whereas getAudienceMode returns the enum computed by
        // AudienceInfo.
        return audienceState.audienceMode;
    }

    @Override
    public ConsentType getConsent()
    {
        return consentManager.cachedConsentState.consentType;
    }

    @Override
    public String getConsentStr()
    {
        return consentManager.cachedConsentState.consentType.toString();
    }

    @Override
    public String getConsentTCFStringFromSharedPreferences()
    {
        // Reads the IAB TCF purpose-consent string from the default shared preferences, which
        // requires a current activity. It returns "NA" when the key is absent.
        Context context = consentManager.appInfo.getActivity().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString("IABTCF_PurposeConsents", "NA");
    }

    @Override
    public HashMap<String, Object> getPrivacyMap()
    {
        HashMap<String, Object> map = new HashMap<>();
        // The child-directed flag is set for both CHILDREN and MIXED_CHILDREN.
        map.put("tagForChildDirectedTreatment", getAudienceMode() == AudienceMode.CHILDREN
                                                || getAudienceMode() == AudienceMode.MIXED_CHILDREN);
        map.put("isUA", getConsent() == ConsentType.UA);
        map.put("gotConsent", gotConsent(getConsent()));
        map.put("version", getVersion());
        // Every consent other than NE counts as in the EU, UNKNOWN included.
        map.put("isInEU", getConsent() != ConsentType.NE);
        map.put("isCcpaJurisdiction", isCcpaJurisdiction());
        // Providers should get consent set only when the web form is configured to show on start
        // and the UMP form has not been dismissed.
        map.put("shouldSetProvidersConsent", consentManager.ttpConsentProvider.showOnStart
                                             && !consentManager.umpConsentProvider.dismissed);
        return map;
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("5.8.0.467.5");
    }

    // TTIDProvider impl
    @Override
    public String getTTID()
    {
        return consentManager.userId;
    }

    @Override
    public String getVersion()
    {
        PrivacySettingsConsentForm consentForm = consentManager.consentFormHolder;
        String version = consentForm.remoteForm.version;
        // The remote form's version wins, and the local form's version is used only when the
        // remote one is null.
        return version == null ? consentForm.localForm.version : version;
    }

    @Override
    public boolean gotConsent(ConsentType consent)
    {
        // Only NE and PA count as consent, so NPA, UA and any other value return false.
        return consent == ConsentType.NE || consent == ConsentType.PA;
    }

    @Override
    public boolean hasUserConsentedToPersonalizedAds()
    {
        // Starts as true, and only the UMP branch can turn it false.
        boolean consented = true;
        switch (consentManager.consentProviderType) {
            case UMP: {
                // If the TCF string is missing or shorter than 4 characters, the answer stays
                // true. Example: "1101" has '0' at index 2, so the result is false, while "1111"
                // gives true.
                String purposeConsents = PreferenceManager.getDefaultSharedPreferences(
                        consentManager.umpConsentProvider.appInfo.getActivity().getApplicationContext())
                        .getString("IABTCF_PurposeConsents", null);
                Log.d("ConsentProviderUMP", "hasUserConsentedToPersonalizedAds:" + purposeConsents);
                // TCF purposes 3 and 4 (indexes 2 and 3) both have to be granted
                if (purposeConsents != null && purposeConsents.length() >= 4
                        && (purposeConsents.charAt(2) != '1' || purposeConsents.charAt(3) != '1')) {
                    consented = false;
                }
                break;
            }
            default:
                break;
        }
        return consented;
    }

    @Override
    public boolean hasUserGrantedConsentToPersonalData()
    {
        // Non-UMP providers always report that consent was granted.
        boolean granted = true;
        switch (consentManager.consentProviderType) {
            case UMP:
                granted = consentManager.umpConsentProvider.hasPersonalDataConsent();
                break;
            default:
                break;
        }
        return granted;
    }

    @Override
    public boolean isCcpaDoNotSellMode()
    {
        boolean val = false;

        // Outside the CCPA jurisdiction this is always false. Inside it, the result is true only
        // for NPA or UA.
        if (isCcpaJurisdiction()) {
            ConsentType consentType = consentManager.cachedConsentState.consentType;
            val = consentType == ConsentType.NPA || consentType == ConsentType.UA;
        }

        return val;
    }

    @Override
    public boolean isCcpaJurisdiction()
    {
        return consentManager.cachedConsentState.jurisdiction == JurisdictionType.CCPA;
    }

    @Override
    public boolean isGdprJurisdiction()
    {
        return consentManager.cachedConsentState.jurisdiction == JurisdictionType.GDPR;
    }

    @Override
    public boolean isUnderAged()
    {
        return audienceState.isUnderAge();
    }

    // TTIDProvider
    @Override
    public void registerToTTID(TTIDProvider.Listener listener)
    {
        consentManager.registerToTTID(listener);
    }

    @Override
    public void setAge(int ageInYears)
    {
        AudienceInfo audience = this.audienceState;
        // The mode is captured before the age is written, so listeners fire only when the mode was
        // MIXED_UNKNOWN before this call, whatever it becomes afterwards.
        boolean wasMixedUnknown = audience.getAudienceMode() == AudienceMode.MIXED_UNKNOWN;
        audience.age = ageInYears;
        // The age is persisted as a long under "ttpAge".
        audience.localStorage.setLong("ttpAge", ageInYears);
        if (wasMixedUnknown) {
            for (TTPIageSetListener listener : audience.listeners) {
                listener.ageWasSetInMixedMode();
            }
        }
        Analytics analytics = audience.analytics;
        if (analytics != null) {
            // The ageGate event is logged on every call, whether or not listeners fired.
            analytics.logEvent(7L, "ageGate", null, false, true);
        }
    }

    @Override
    public void setConsent(ConsentType consentType)
    {
        ConsentState consentState = consentManager.cachedConsentState;
        // Only the consent type changes; the current jurisdiction is passed back unchanged.
        consentState.setConsentWithJurisdiction(consentType, consentState.jurisdiction);
    }

    public void setConsent(String consent)
    {
        // After the string is converted, this behaves the same as the enum overload above.
        ConsentType consentType = ConsentType.fromString(consent);
        ConsentState consentState = consentManager.cachedConsentState;
        consentState.setConsentWithJurisdiction(consentType, consentState.jurisdiction);
    }

    @Override
    public boolean shouldShowAgeGate()
    {
        // The age gate is needed exactly when the audience mode is still MIXED_UNKNOWN.
        return audienceState.getAudienceMode() == AudienceMode.MIXED_UNKNOWN;
    }

    @Override
    public boolean shouldShowPrivacySettings()
    {
        ConsentType consentType = consentManager.cachedConsentState.consentType;
        return consentType == ConsentType.NPA || consentType == ConsentType.PA;
    }

    @Override
    public void showPrivacySettings()
    {
        Log.d("TTPConsent", "showPrivacySettings:");
        // UMP hands the URL and delegate to the UMP provider. Any other provider shows the web
        // form only when its own consentConfig consent type is NPA or PA, not the cached state's
        // type.
        switch (consentManager.consentProviderType) {
            case UMP:
                consentManager.umpConsentProvider.showPrivacySettings(consentManager.privacySettingsUrl,
                        consentManager.unityDelegate);
                break;
            default: {
                WebFormProvider ttpProvider = consentManager.ttpConsentProvider;
                String privacySettingsUrl = consentManager.privacySettingsUrl;
                PrivacySettingsDelegate unityDelegate = consentManager.unityDelegate;
                Log.d("ConsentProviderTTP", "showPrivacySettings::");
                ConsentType consentType = ttpProvider.consentConfig.consentType;
                if (consentType != ConsentType.NPA && consentType != ConsentType.PA) {
                    Log.e("ConsentProviderTTP",
                            "showPrivacySettings: won't show privacy settings dialog. Consent mode is: "
                            + ttpProvider.consentConfig.consentType.toString());
                    break;
                }
                // The third argument to showWebForm is passed as null here.
                ttpProvider.showWebForm(privacySettingsUrl, unityDelegate, null);
                break;
            }
        }
    }
}
