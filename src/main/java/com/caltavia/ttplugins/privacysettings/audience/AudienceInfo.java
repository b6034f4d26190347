package com.caltavia.ttplugins.privacysettings.audience;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app's audience: the mode the game configures (global "audienceMode": CHILDREN, MIXED or
 * NON_CHILDREN) and, for a mixed audience, the age the user gave (stored as "ttpAge"; -1 while
 * unknown). The listeners hear when the age is set in MIXED_UNKNOWN mode.
 */
public final class AudienceInfo {
    /** Users younger than this are children in a mixed audience. */
    private static final int ADULT_AGE = 13;

    public int age;
    public final String audienceMode;
    public final TTPLocalStorage localStorage;
    public final Analytics analytics;
    public final ArrayList<TTPIageSetListener> listeners = new ArrayList<>();

    public AudienceInfo(TTPServiceManager.ServiceMap services, JSONObject globalConfig) {
        localStorage = services.getService(TTPLocalStorage.class);
        analytics = services.getService(Analytics.class);
        audienceMode = globalConfig.optString("audienceMode", "NON_CHILDREN");
        age = (int) localStorage.getLong("ttpAge", -1);
    }

    public AudienceMode getAudienceMode() {
        if ("CHILDREN".equalsIgnoreCase(audienceMode)) {
            return AudienceMode.CHILDREN;
        }
        if (!"MIXED".equalsIgnoreCase(audienceMode)) {
            return AudienceMode.NON_CHILDREN;
        }
        if (age < 0) {
            return AudienceMode.MIXED_UNKNOWN;
        }
        return age < ADULT_AGE ? AudienceMode.MIXED_CHILDREN : AudienceMode.MIXED_NON_CHILDREN;
    }

    public boolean isUnderAge() {
        AudienceMode mode = getAudienceMode();
        return mode == AudienceMode.CHILDREN || mode == AudienceMode.MIXED_CHILDREN;
    }
}
