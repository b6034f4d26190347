/*
 * Runnable that finishes the given PromotionPageWebViewActivity when run, without setting any
 * result first.
 */
package com.caltavia.ttplugins.promotion;

public final class FinishActivityRunnable implements Runnable {
    public final PromotionPageWebViewActivity activity;

    public FinishActivityRunnable(PromotionPageWebViewActivity promotionPageWebViewActivity) {
        this.activity = promotionPageWebViewActivity;
    }

    @Override
    public final void run() {
        this.activity.finish();
    }
}
