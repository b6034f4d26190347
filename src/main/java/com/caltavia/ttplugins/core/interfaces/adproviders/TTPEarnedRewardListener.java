package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Single-method interface, so Kotlin callers can pass a lambda.
 */
public interface TTPEarnedRewardListener {
    void onUserEarnedReward(int amount, String type, String network);
}
