/*
 * Returns false for every touch, leaving each event unconsumed for the view's own handling.
 */
package com.caltavia.ttplugins.banners.providers;

import android.view.MotionEvent;
import android.view.View;

public final class NoOpTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
