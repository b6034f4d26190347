package com.caltavia.ttplugins.core.interfaces.internal;

/**
 * A module that reports its version; listed by TTPServiceManager.getPackageInfo().
 */
public interface TTPService {
    String getServiceVersion();
}
