package com.caltavia.ttplugins.core.interfaces;

/**
 * Service key of the Facebook module; it has no members.
 */
public interface Facebook {
}
