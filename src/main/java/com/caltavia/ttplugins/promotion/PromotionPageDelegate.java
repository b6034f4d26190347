package com.caltavia.ttplugins.promotion;

import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Stand;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reacts to the promotion page form closing.
 */
public final class PromotionPageDelegate implements TTPFormWebView.TTFormDelegate {
    public final PromotionPageImpl promotionPage;

    public PromotionPageDelegate(PromotionPageImpl promotionPageImpl) {
        this.promotionPage = promotionPageImpl;
    }

    @Override // com.caltavia.ttplugins.core.common.TTPFormWebView.TTFormDelegate
    public final void onClosed(JSONObject names) {
        // Cleared so the page can be shown again.
        this.promotionPage.alreadyShown = false;
        this.promotionPage.sendUiInteractionEvent("Close");
        Analytics analytics = this.promotionPage.analytics;
        if (analytics != null) {
            // Provider 1 matches "ttanalytics" in PromotionPageWebView's provider mapping.
            analytics.logEvent(1L, "TT Stand Usage / Duration", null, false, true);
        }
        for (Stand.Listener listener : (ArrayList<Stand.Listener>) this.promotionPage.listeners) {
            listener.onDidClose();
        }
    }
}
