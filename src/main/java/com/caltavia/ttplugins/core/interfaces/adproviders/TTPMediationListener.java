/*
 * Called once mediation has initialized; see TTPAdProvider.register.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPMediationListener {
    void onMediationInit();
}
