/*
 * Banner ad listener combining the show and load listener callbacks, adding none of its own.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPBannerAdListener extends TTPAdShowListener, TTPAdLoadListener{
}
