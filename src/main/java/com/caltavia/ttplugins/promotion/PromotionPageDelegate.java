/*
 * Form delegate that runs when the promotion page form closes. It clears the impl's alreadyShown
 * flag, sends a Close UI interaction event, logs a duration event to TT analytics when an
 * analytics service is present, and calls onDidClose on each stand listener.
 */
package com.caltavia.ttplugins.promotion;

import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Stand;

import org.json.JSONObject;

public final class PromotionPageDelegate implements TTPFormWebView.TTFormDelegate {
    public final PromotionPageImpl promotionPage;

    public PromotionPageDelegate(PromotionPageImpl promotionPageImpl) {
        this.promotionPage = promotionPageImpl;
    }

    @Override
    public final void onClosed(JSONObject data) {
        this.promotionPage.alreadyShown = false;
        this.promotionPage.sendUiInteractionEvent("Close");
        Analytics analytics = this.promotionPage.analytics;
        if (analytics != null) {
            analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "TT Stand Usage / Duration", null, false, true);
        }
        for (Stand.Listener listener : this.promotionPage.listeners) {
            listener.onDidClose();
        }
    }
}
