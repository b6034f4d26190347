/*
 * Replaces the banner shown in the manager's layout with one provider's view. It removes the
 * manager's currentView, and clears the house-ads WebView cache if that view was the house-ads
 * WebView. It then tells the provider to hide and fetches its view. The view is detached from any
 * parent, sized and centred, added to the layout and recorded as currentView. Finally the layout
 * is made visible and the provider's onShow runs.
 */
package com.caltavia.ttplugins.banners;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caltavia.ttplugins.banners.providers.BannersProvider;
import com.caltavia.ttplugins.banners.providers.WebViewCacheClearer;

public final class BannerDisplayTask implements Runnable {
    public final BannersProvider provider;
    public final BannersManager manager;

    public BannerDisplayTask(final BannersManager manager, final BannersProvider provider) {
        this.manager = manager;
        this.provider = provider;
    }

    @Override
    public final void run() {
        if (this.manager.currentView != null) {
            this.manager.bannerLayout.removeView(this.manager.currentView);
            // The house-ads cache is cleared only when the view being replaced is that WebView.
            if (this.manager.currentView == this.manager.houseAdsProvider.webView) {
                this.manager.houseAdsProvider.appInfo.getActivity().runOnUiThread(
                        new WebViewCacheClearer(this.manager.houseAdsProvider));
            }
        }

        this.provider.onHide();

        final View view = this.provider.getView();
        // With no view, reportFailure(true) runs and nothing is added; the old view has already
        // been taken out of the layout.
        if (view == null) {
            this.provider.reportFailure(true);
            return;
        }

        // Android's addView throws if the child still has a parent, so the view is detached from
        // wherever it was first.
        if (view.getParent() != null) {
            Log.d("TTPBannersManager", "displayBanner::remove view from parent view");
            Log.d("TTPBannersManager", "displayBanner::child views in mBannerLayout before removing: " + this.manager.bannerLayout.getChildCount());
            ((ViewGroup) view.getParent()).removeView(view);
            Log.d("TTPBannersManager", "displayBanner::child views in mBannerLayout after removing: " + this.manager.bannerLayout.getChildCount());
        }
        // Defaults to the provider's pixel size; for example, 320 by 50 dp at density 2 gives 640
        // by 100 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.provider.widthPx, this.provider.heightPx);
        String adNetwork = this.provider.adNetwork;
        // Banners from admob-mintegral fill the whole layout instead of the fixed size.
        if (adNetwork != null && "admob-mintegral".equals(adNetwork)) {
            Log.d("TTPBannersManager", "mbk:: Change layout");
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            Log.d("TTPBannersManager", "mbk:: not Mintegral");
        }
        layoutParams.gravity = Gravity.CENTER;
        // MAX banners keep their own layout parameters
        if (adNetwork == null || !adNetwork.startsWith("max"))
            view.setLayoutParams(layoutParams);

        this.manager.bannerLayout.addView(view);
        // Recorded so the next display or hide can remove this view; the layout becomes visible
        // only once the view is in it, then the provider is told it is shown.
        this.manager.currentView = view;
        this.manager.bannerLayout.setVisibility(View.VISIBLE);
        this.provider.onShow();
    }
}
