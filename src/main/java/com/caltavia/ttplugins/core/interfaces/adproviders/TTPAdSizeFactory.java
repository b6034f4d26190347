package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;
import android.util.Pair;
import android.util.TypedValue;

public final class TTPAdSizeFactory {
    /**
     * The standard banner size in dp, also the fallback when no adaptive size is known.
     */
    private static final int GENERIC_WIDTH = 320;
    private static final int GENERIC_HEIGHT = 50;

    private TTPAdSizeFactory() {
    }

    /**
     * Always the standard 320x50 dp banner; the orientation does not change it.
     */
    public static TTPAdSize createGenericAdSize(Activity activity, boolean landscape) {
        return new DpAdSize(GENERIC_WIDTH, GENERIC_HEIGHT);
    }

    /**
     * Uses the banner's adaptive size. A null ad, size or component gives the generic size.
     */
    public static TTPAdSize createAdaptiveBannersAdSize(TTPBannerAd bannerAd) {
        Pair<Integer, Integer> size = bannerAd != null ? bannerAd.getAdaptiveBannerSize() : null;
        if (size == null || size.first == null || size.second == null) {
            return new DpAdSize(GENERIC_WIDTH, GENERIC_HEIGHT);
        }
        return new DpAdSize(size.first, size.second);
    }

    private static final class DpAdSize implements TTPAdSize {
        private final int width;
        private final int height;

        DpAdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        /**
         * dp times density, truncated, the same conversion BannersProvider uses.
         */
        @Override
        public int getHeightInPixels(Activity activity) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                    activity.getResources().getDisplayMetrics());
        }
    }
}
