/*
 * Push notification hook run at start with the saved instance Bundle, which may be null.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.os.Bundle;

import javax.annotation.Nullable;

public interface PushNotifications {
    void processOnStart(@Nullable Bundle savedInstanceState);
}
