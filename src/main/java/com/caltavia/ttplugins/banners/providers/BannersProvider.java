/*
 * Base for banner sources. It fetches the app info, analytics and session services and converts
 * the given dp size to pixels for the activity's display. It also holds the loaded flag and ad
 * network name that the manager and display task read. Subclasses supply the view and the show
 * hook; the failure and hide hooks do nothing unless overridden.
 */
package com.caltavia.ttplugins.banners.providers;

import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONObject;

public abstract class BannersProvider {
    public int widthDp;
    public int heightDp;
    public int widthPx;
    public int heightPx;
    public final TTPAppInfo appInfo;
    public final Analytics analytics;
    public final TTPSessionMgr sessionMgr;
    /**
     * Receives initialized, displayed, hidden and revenue-data events from the provider.
     */
    public final ProviderCallback listener;
    // state
    public boolean loaded;
    public String adNetwork;

    public BannersProvider(TTPServiceManager.ServiceMap services, Pair<Integer, Integer> size, ProviderCallback host) {
        this.listener = host;

        this.appInfo = services.getService(TTPAppInfo.class);
        this.analytics = services.getService(Analytics.class);
        this.sessionMgr = services.getService(TTPSessionMgr.class);
        // Any exception is printed and swallowed, leaving the sizes at 0, which BannerDisplayTask
        // would then use as layout size.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics.setTo(appInfo.getActivity().getResources().getDisplayMetrics());

            this.widthDp = size.first;
            this.heightDp = size.second;
            // applyDimension multiplies dp by the density and the cast truncates; for example, 50
            // dp at density 2.625 gives 131.25, stored as 131 px.
            this.widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.widthDp, displayMetrics);
            this.heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.heightDp, displayMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract View getView();
    /**
     * Default does nothing; AdmobBannersProvider overrides it.
     */
    public void reportFailure(boolean e) {}
    public void onHide() {}
    public abstract void onShow();

    @Override
    public final String toString() {
        return this.getClass().getSimpleName();
    }

    public interface ProviderCallback {
        void onInitialized();
        void onDisplayed();
        void onHidden();
        void onILRD(JSONObject ilrdData);
    }
}
