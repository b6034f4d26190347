package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

/**
 * Width and height are in dp.
 */
public interface TTPAdSize {
    int getWidth();

    int getHeight();

    int getHeightInPixels(Activity activity);
}
