/*
 * Exposes the Adjust id of this device through a single getter.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Adjust {
    String getAdjustId();
}
