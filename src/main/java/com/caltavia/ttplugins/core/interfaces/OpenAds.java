package com.caltavia.ttplugins.core.interfaces;

/**
 * Service key of the app-open ads module; nothing in this library calls it.
 */
public interface OpenAds {
}
