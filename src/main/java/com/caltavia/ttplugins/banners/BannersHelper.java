/*
 * Empty final class with no members or behaviour.
 */
package com.caltavia.ttplugins.banners;

public final class BannersHelper {}
