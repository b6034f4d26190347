package com.caltavia.ttplugins.banners.providers;

import android.webkit.WebView;

/**
 * A Runnable that clears a WebView's cache and history and loads a blank page.
 */
public final class WebViewCacheClearer implements Runnable {

  public final HouseAdsBannerProvider provider;

  public WebViewCacheClearer(HouseAdsBannerProvider provider) {
    this.provider = provider;
  }

  @Override
  public void run() {
    if (provider.webView != null) {
      provider.webView.clearCache(true);
      provider.webView.clearHistory();
      provider.webView.loadUrl("about:blank");
    }
  }
}
