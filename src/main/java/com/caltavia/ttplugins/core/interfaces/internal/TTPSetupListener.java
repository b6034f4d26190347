package com.caltavia.ttplugins.core.interfaces.internal;

import com.caltavia.ttplugins.core.TTPServiceManager;

/**
 * Called once TTPServiceManager.setup has filled the service map. Single method, so callers may
 * pass a lambda.
 */
public interface TTPSetupListener {
    void onSetupComplete(TTPServiceManager.ServiceMap serviceMap);
}
