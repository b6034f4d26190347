package com.caltavia.ttplugins.core.interfaces;

/**
 * Service key of the cross-device persistency module; nothing in this library calls it.
 */
public interface CrossDevicePersistency {
}
