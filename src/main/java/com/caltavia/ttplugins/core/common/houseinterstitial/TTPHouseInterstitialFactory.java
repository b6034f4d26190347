/*
 * Lazily created singleton that holds the app info and lifecycle manager needed to build
 * TTPHouseInterstitial objects. init must run before createHouseInterstitial, since both fields
 * stay null until then.
 */
package com.caltavia.ttplugins.core.common.houseinterstitial;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPHouseInterstitialListener;

public class TTPHouseInterstitialFactory {
    private static TTPHouseInterstitialFactory mInstance;
    private TTPAppInfo mAppInfo;
    private TTPAppLifeCycleMgr mAppLifeCycleMgr;

    private TTPHouseInterstitialFactory() {
    }

    public static TTPHouseInterstitialFactory getInstance() {
        if (mInstance == null) {
            mInstance = new TTPHouseInterstitialFactory();
        }
        return mInstance;
    }

    public TTPHouseInterstitial createHouseInterstitial(TTPHouseInterstitialListener listener) {
        // Each call builds a new instance that registers its own lifecycle listener and runs the
        // caching step again; already cached files are not copied again.
        return new TTPHouseInterstitial(mAppInfo.getActivity(), mAppLifeCycleMgr, listener);
    }

    public void init(TTPServiceManager.ServiceMap serviceMap) {
        // Both services are looked up by class from the service map.
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
    }
}
