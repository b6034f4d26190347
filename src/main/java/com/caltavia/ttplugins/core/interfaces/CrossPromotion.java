package com.caltavia.ttplugins.core.interfaces;

/**
 * Service key of the cross promotion module; nothing in this library calls it.
 */
public interface CrossPromotion {
}
