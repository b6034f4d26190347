package com.caltavia.ttplugins.promotion;

import android.app.Activity;
import android.content.Intent;

/**
 * Sets RESULT_OK with an empty Intent before finishing, so the caller sees a successful close.
 */
public final class CloseActivityRunnable implements Runnable {
    public final PromotionPageWebViewActivity activity;

    public CloseActivityRunnable(PromotionPageWebViewActivity promotionPageWebViewActivity) {
        this.activity = promotionPageWebViewActivity;
    }

    @Override
    public final void run() {
        this.activity.setResult(Activity.RESULT_OK, new Intent());
        this.activity.finish();
    }
}
