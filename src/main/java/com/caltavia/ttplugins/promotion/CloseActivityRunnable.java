package com.caltavia.ttplugins.promotion;

import android.content.Intent;

/**
 * -1 is Activity.RESULT_OK. It is set with an empty Intent before finishing, so the caller sees a
 * successful close.
 */
public final class CloseActivityRunnable implements Runnable {
    public final PromotionPageWebViewActivity activity;

    public CloseActivityRunnable(PromotionPageWebViewActivity promotionPageWebViewActivity) {
        this.activity = promotionPageWebViewActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.setResult(-1, new Intent());
        this.activity.finish();
    }
}
