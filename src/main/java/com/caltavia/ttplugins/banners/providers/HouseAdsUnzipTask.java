/*
 * Prepares the house-ads files in the cache directory, then sets up the provider's WebView on the
 * UI thread, marks the provider loaded and calls onInitialized. If the cache folder is missing, it
 * copies houseads.zip from the app assets, extracts it there and deletes the zip. If the copy, the
 * zip lookup or the extraction fails, it logs and returns without marking the provider loaded. If
 * the folder already exists, extraction is skipped.
 */
package com.caltavia.ttplugins.banners.providers;

import android.util.Log;

import com.caltavia.ttplugins.core.common.ZipDecompress;

public final class HouseAdsUnzipTask implements Runnable {
    public final HouseAdsBannerProvider houseAds;

    public HouseAdsUnzipTask(HouseAdsBannerProvider houseAds) {
        this.houseAds = houseAds;
    }

    @Override
    public final void run() {
        final String cachedDir = this.houseAds.appInfo.getCacheDir() + "/ttp/houseads";
        // Only the folder's existence is checked, not its contents.
        if (!this.houseAds.fileUtils.isFileExist(cachedDir)) {
            final String zipFile = this.houseAds.appInfo.getCacheDir() + "/ttp/houseads/houseads.zip";

            if (!this.houseAds.fileUtils.copyFromAssets("ttp/houseads/houseads.zip", "/ttp/houseads/houseads.zip", this.houseAds.appInfo)) {
                Log.e("TTPHouseAdsBannersProvider", "unzipHouseAds: failed to copy zip from assets file");
                return;
            }

            // Checked at the full cache path that the extractor reads, in addition to the copy's
            // own result.
            if (!this.houseAds.fileUtils.isFileExist(zipFile)) {
                Log.e("TTPHouseAdsBannersProvider", "unzipHouseAds: houseads.zip does not exist in cache");
                return;
            }

            if (!new ZipDecompress(zipFile, cachedDir).unzip()) {
                Log.e("TTPHouseAdsBannersProvider", "unzipHouseAds: failed to unzip houseads.zip");
                // The directory goes too, so the next launch extracts again.
                this.houseAds.fileUtils.removeFile(cachedDir);
                return;
            }

            this.houseAds.fileUtils.removeFile(zipFile);
            // loaded is set and onInitialized called only after setUpWebView, all on the UI
            // thread; the skip branch below does the same.
            this.houseAds.appInfo.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                      HouseAdsBannerProvider.setUpWebView(houseAds);
                      houseAds.loaded = true;
                      houseAds.listener.onInitialized();
                  }
            });
            return;
        }

        Log.v("TTPHouseAdsBannersProvider", "unzipHouseAds: houseads dir already exists. skipping.");

        this.houseAds.appInfo.getActivity().runOnUiThread(new Runnable() {
              @Override
              public final void run() {
                  HouseAdsBannerProvider.setUpWebView(houseAds);
                  houseAds.loaded = true;
                  houseAds.listener.onInitialized();
              }
        });
    }
}
