/*
 * Adds no members to AppLifeCycleOptionalListener; TTPSocial registers an instance with the app
 * lifecycle manager.
 */
package com.caltavia.ttplugins.social;

import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class LifeCycleListener extends AppLifeCycleOptionalListener {

}
