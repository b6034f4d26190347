package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPFormWebView {

    protected static final String TAG = "TTPFormWebView";

    public interface OnReceiveWebViewErrorListener {
        void onReceiveWebViewError(int code, String description, String url);
    }

    /**
     * Pairs an action name with its handler; the methods of this class neither create nor read it.
     */
    public static class TTPFormAction {
        public TTPFormAction(String name, TTFormAction action) {
            this.actionName = name;
            this.action = action;
        }

        public String actionName;
        public TTFormAction action;
    }

    private OnReceiveWebViewErrorListener mOnReceiveWebViewErrorListener = null;
    private WebView mWebView;
    private ViewGroup mMainLayer;
    protected Activity mActivity;
    protected TTFormDelegate mDelegate;
    private String mUrl;
    /**
     * Keys are lower-cased on both insert and lookup, so action types match regardless of case.
     */
    private Map<String, TTFormAction> mActionMap = new HashMap<>();
    /**
     * Store identifier passed to the app launcher for "openurl" actions.
     */
    protected String mStore;

    public TTPFormWebView(String store) {
        mStore = store;
    }

    /**
     * Registering the same name twice, in any case, replaces the earlier handler, and actionName
     * must not be null. "close" and "openurl" are handled before the map is consulted, so handlers
     * under those names are never called.
     */
    public void mapAction(String actionName, TTFormAction action) {
        mActionMap.put(actionName.toLowerCase(), action);
    }

    /**
     * Callable from any thread, because the teardown is posted to the UI thread. If start has not
     * been called yet, it only logs.
     */
    public void closeWebView(final JSONObject action) {
        Log.d(TAG, "closeWebView:action="+action);
        if (mActivity == null) {
            Log.e(TAG, "mActivity is null !");
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeWebViewOnUiThread(action);
            }
        });
    }

    /**
     * The null check makes a second close do nothing, so onClosed fires at most once per start. A
     * blank page is loaded first to stop the current page before the cache and history are dropped
     * and the view is detached and destroyed.
     */
    protected void closeWebViewOnUiThread(JSONObject action) {
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.setOnKeyListener(null);
            mWebView.setFocusable(false);
            mMainLayer.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
            // Cleared so that getUrl no longer reports the closed page.
            mUrl = "";

            if (mDelegate != null)
                mDelegate.onClosed(action);
        }
    }

    /**
     * Only valid while a view exists, between start and close; otherwise mWebView is null.
     */
    public WebSettings getSettings() {
        return mWebView.getSettings();
    }

    public String getUrl() {
        return mUrl;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public boolean isDisplayed() {
        return mWebView != null;
    }

    /**
     * Expects JSON such as {"actions":[{"type":"close"},{"type":"openurl","url":"..."}]}. Actions
     * run in array order. Entries that are not objects or that have an empty type are skipped, and
     * malformed JSON is only logged.
     */
    protected void parseResponse(String response) {
        if (response == null) {
            Log.e(TAG, "Response cannot be parsed.");
            return;
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonActions = jsonResponse.optJSONArray("actions");
            if ((jsonActions != null) && (jsonActions.length() > 0)) {
                for (int i = 0; i < jsonActions.length(); ++i) {
                    JSONObject action = jsonActions.optJSONObject(i);
                    if (action != null) {
                        String actionType = action.optString("type", "");

                        if (actionType.isEmpty())
                            continue;

                        // This method is reached from shouldOverrideUrlLoading on the UI thread,
                        // where runOnUiThread runs the close at once. Any later actions in the
                        // same array therefore run after the view is gone.
                        if (actionType.toLowerCase().equals("close")) {
                            closeWebView(action);
                        } else {
                            // An "openurl" action without a url is ignored.
                            if (actionType.toLowerCase().equals("openurl")) {
                                String url = action.optString("url", "");
                                if (!url.isEmpty()) {
                                    TTPAppLauncher appLauncher = new TTPAppLauncher();
                                    appLauncher.OpenAppImpl(mStore, null, url, mActivity);
                                }
                            }
                            else {
                                // Custom types receive the whole action object, so they can read
                                // their own fields from it.
                                TTFormAction ttpAction = mActionMap.get(actionType.toLowerCase());
                                if (ttpAction != null)
                                    ttpAction.doAction(action);
                                else
                                    Log.e(TAG, "no action mapped for type " + actionType);
                            }
                        }
                    }
                }
            }
            else {
                Log.e(TAG, "response json did not contain any actions.");
            }
        }
        catch (JSONException e) {
            Log.d(TAG, "failed to parse response: " + response);
        }
    }

    public void setOnReceiveWebViewErrorListener(OnReceiveWebViewErrorListener onReceiveWebViewErrorListener) {
        this.mOnReceiveWebViewErrorListener = onReceiveWebViewErrorListener;
    }

    public void setDelegate(TTFormDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Starts the webview UI.
     * <h1>Warning: Don't forget to set the delegate, otherwise you won't get the close event.</h1>
     *
     * @param webViewUrl url to load within the webview
     * @param activity activity whose window hosts the webview
     */
    public void start(final String webViewUrl, final Activity activity) {
        // Stored before the UI work is posted, so closeWebView can reach the activity even before
        // the view exists.
        mActivity = activity;
        mUrl = webViewUrl;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JavaScript is enabled for the page's own scripts, and the transparent background
                // lets the activity show through. File URLs are barred from reading other files or
                // other origins.
                mWebView = new WebView(activity);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setAllowFileAccess(true);
                mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

                // Attaching to the window's decor view makes the WebView cover the whole window.
                mMainLayer = (ViewGroup) activity.getWindow().getDecorView().getRootView();

                if (mMainLayer != null) {
                    Log.v(TAG, "start");

                    View insertBeforeThisView = null;

                    // If several children carry the splash tag, the last one found wins.
                    for(int i = 0; i < mMainLayer.getChildCount(); i ++)
                    {
                        View v = mMainLayer.getChildAt(i);
                        Log.v(TAG, "start:: looking at child " + i + " with id " + v.getId() + ", tag - " + v.getTag());
                        if (v.getTag() != null && v.getTag().equals("psdkSplashTag"))
                        {
                            Log.v(TAG, "start:: found tagged view");
                            insertBeforeThisView = v;
                        }
                    }

                    // The WebView is always appended on top. When a tagged splash view exists, it
                    // is raised back above the WebView so the splash stays visible while the page
                    // loads.
                    if (insertBeforeThisView != null)
                    {
                        Log.v(TAG, "start:: adding tagged view");
                        mMainLayer.addView(mWebView);
                        mMainLayer.bringChildToFront(insertBeforeThisView);
                    }
                    else
                    {
                        mMainLayer.addView(mWebView);
                    }

                    mWebView.setWebViewClient(new WebViewClient() {
                                                  @Override
                                                  public void onPageFinished(WebView view, String url) {
                                                      super.onPageFinished(view, url);
                                                  }

                                                  @Override
                                                  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                                      // The listener is read when the error happens, so
                                                      // one set after start still receives errors.
                                                      if (mOnReceiveWebViewErrorListener != null) {
                                                          mOnReceiveWebViewErrorListener.onReceiveWebViewError(errorCode, description, failingUrl);
                                                      }
                                                      super.onReceivedError(view, errorCode, description, failingUrl);
                                                  }

                                                  @Override
                                                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                      Uri.parse(url);

                                                      if (url.startsWith("privotec://")) {
                                                          String actionResponse = null;
                                                          String[] urlParts = url.split("\\?");
                                                          if (urlParts.length > 1) {
                                                              String[] queryParams = urlParts[1].split("&");
                                                              for (String s : queryParams) {
                                                                  String[] param = s.split("=");
                                                                  try {
                                                                      String key = URLDecoder.decode(param[0], "UTF-8");
                                                                      if ((param.length > 1) && (key.compareTo("response") == 0)) {
                                                                          actionResponse = URLDecoder.decode(param[1], "UTF-8");
                                                                          break;
                                                                      }
                                                                  } catch (UnsupportedEncodingException e) {
                                                                      Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
                                                                  }
                                                              }
                                                          }

                                                          // A missing parameter still reaches parseResponse,
                                                          // which logs and returns when given null.
                                                          if (actionResponse == null) {
                                                              Log.d(TAG, "not action parameter: " + url);
                                                          }

                                                          parseResponse(actionResponse);

                                                          // Returning true keeps the WebView from trying to
                                                          // load the custom scheme. Any other URL returns
                                                          // false and loads normally.
                                                          return true;
                                                      }

                                                      return false;
                                                  }
                                              }

                    );

                    // The client is set before the load, so the first navigation already goes
                    // through shouldOverrideUrlLoading.
                    mWebView.loadUrl(webViewUrl);
                    mWebView.requestFocus();
                }
                else {
                    Log.d(TAG, "web view attempted to show, but main layer was null");
                }
            }
        });
    }

    /**
     * Called once when the view closes, with the action object that closed it.
     */
    public interface TTFormDelegate {
        void onClosed(JSONObject data);
    }

    /**
     * Handler for a custom action type; it receives the full action object from the response.
     */
    public interface TTFormAction {
        void doAction(JSONObject data);
    }
}
