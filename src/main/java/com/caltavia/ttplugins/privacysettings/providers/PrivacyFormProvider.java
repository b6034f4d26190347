/*
 * Web form provider for the plain, non-TCF privacy form asset. It adds a flag for showing the form
 * at start and a mutable flag recording whether consent was shown.
 */
package com.caltavia.ttplugins.privacysettings.providers;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;

public final class PrivacyFormProvider extends WebFormProvider {

    public boolean consentShown = false;
    public final boolean showOnStart;

    public PrivacyFormProvider(TTPAppInfo appInfo, CachedConsentState cachedConsentState,
                               String store, boolean showOnStart) {
        super(appInfo, cachedConsentState, store, false);
        this.showOnStart = showOnStart;
    }
}
