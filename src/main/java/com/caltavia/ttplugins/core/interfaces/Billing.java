/*
 * Billing contract: a no-ads purchase flag with getter, setter and listener registration, plus
 * purchase validation parameters and a purchaser request keyword.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;

public interface Billing {
    void setPurchaserKeywordForRequest();

    boolean isNoAdsItemPurchased();

    void setNoAdsItemPurchased(boolean purchased);

    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);

    String getPurchaseValidationParams();
}
