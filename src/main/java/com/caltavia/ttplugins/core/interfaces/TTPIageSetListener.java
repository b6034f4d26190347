package com.caltavia.ttplugins.core.interfaces;

/**
 * Called when the user's age is set while the audience mode was MIXED_UNKNOWN. Single method, so
 * callers may pass a lambda.
 */
public interface TTPIageSetListener {
    void ageWasSetInMixedMode();
}
