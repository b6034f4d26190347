/*
 * Shows or hides the banner and reports the ad's height.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Banners {
    boolean show();

    boolean hide();

    int getAdHeight();
}
