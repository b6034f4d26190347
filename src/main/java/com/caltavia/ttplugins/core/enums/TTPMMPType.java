package com.caltavia.ttplugins.core.enums;

/**
 * Mobile measurement partner. The ordinal is reported as the MMP type text, and "0" is read as
 * AppsFlyer, so TTP_MMP_APPSFLYER must stay first.
 */
public enum TTPMMPType {
    TTP_MMP_APPSFLYER
}
