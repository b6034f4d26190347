package com.caltavia.ttplugins.core.enums;

/**
 * Audience of the app. The MIXED_* values are a mixed audience split by the age the user gave;
 * MIXED_UNKNOWN means no age was given yet.
 */
public enum AudienceMode {
    CHILDREN,
    MIXED_CHILDREN,
    MIXED_NON_CHILDREN,
    MIXED_UNKNOWN,
    NON_CHILDREN
}
