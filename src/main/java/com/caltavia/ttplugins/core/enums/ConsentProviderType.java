/*
 * Enumerates the consent provider kinds, TTP and UMP.
 */
package com.caltavia.ttplugins.core.enums;

public enum ConsentProviderType {
    TTP,
    UMP
}
