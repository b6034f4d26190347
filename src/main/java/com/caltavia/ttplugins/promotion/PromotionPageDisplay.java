/*
 * Shows a promotion page in a separate web-view activity and routes the actions that page
 * broadcasts back to this object. show() first registers a receiver for "PromotionPageIntent"
 * broadcasts on the given activity. It then stores the page and target and builds a URL from the
 * screen size in density-independent units plus device and target parameters. Last, it starts
 * PromotionPageWebViewActivity. The receiver turns each broadcast's "actionParams" extra into JSON
 * and dispatches on its "action" extra to the inherited analytics, click and impression handlers.
 * The "close" action unregisters the receiver and notifies the delegate.
 */
package com.caltavia.ttplugins.promotion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionPageDisplay extends PromotionPageWebView {
    /**
     * Replaced on every show() call; the close action unregisters whichever receiver this field
     * holds at that moment.
     */
    public BroadcastReceiver receiver;

    public PromotionPageDisplay(String jsUrl, Analytics analytics) {
        super(jsUrl, analytics);
    }

    public final void show(String url, Activity activity, PromotionTarget target, PromotionPage promotionPage) {
        {
            mActivity = activity;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    Log.w("PromotionPageWebView", "onReceive");
                    String action = intent.getStringExtra("action");
                    String params = intent.getStringExtra("actionParams");
                    Log.d("PromotionPageWebView", "onReceive:action=" + action + " params=" + params);
                    try {
                        // If actionParams is not valid JSON, the JSONException is caught below and
                        // no action runs, including close.
                        JSONObject jparams = new JSONObject(params);
                        if (action != null) {
                            // Check to see which action to run
                            if (action.equals("analytics")) {
                                handleActionAnalytics(jparams);
                            }
                            if (action.equals("click")) {
                                handleActionClick(jparams);
                            }
                            if (action.equals("impressions")) {
                                handleActionImpressions(jparams);
                            }

                            // Unregistering before notifying the delegate means broadcasts sent
                            // after close no longer reach this receiver.
                            if (action.equals("close")) {
                                if (receiver != null && mActivity != null) {
                                    mActivity.unregisterReceiver(receiver);
                                }

                                if (mDelegate != null) {
                                    mDelegate.onClosed(jparams);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps are not delivered to it; older versions use the overload without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                mActivity.registerReceiver(this.receiver, new IntentFilter("PromotionPageIntent"), Context.RECEIVER_NOT_EXPORTED);

            }
            else {
                mActivity.registerReceiver(this.receiver, new IntentFilter("PromotionPageIntent"));
            }

            // Stored before the activity starts, so the inherited action handlers have the page
            // and target once broadcasts arrive.
            this.promotionPage = promotionPage;
            this.target = target;
            Intent showWebUI = new Intent(activity, PromotionPageWebViewActivity.class);



            // Get metrics
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getWindowManager().
                    getDefaultDisplay();
            display.getRealMetrics(metrics);
            // Pixels are divided by density and truncated, e.g. 1080 px at density 2.625 gives
            // 411.43, sent as width=411.
            int width = (int)(metrics.widthPixels/metrics.density);
            int height = (int)(metrics.heightPixels/metrics.density);

            StringBuilder stringBuilder =
                    new StringBuilder(url);

            // The url must not already carry a query string, since "?" is appended directly. The
            // location, device model and ttID are URL encoded. sessionNumber carries
            // target.delayMillis, and gameTime carries target.weight cast to int (7.9 becomes 7).
            stringBuilder.append("?width=").append(width)
                    .append("&height=").append(height)
                    .append("&ttPluginsVersion=").append(TTPServiceManager.getTTPVersion())
                    .append("&osVersion=").append(Build.VERSION.SDK_INT)
                    .append("&location=").append(Uri.encode(target.location))
                    .append("&sessionNumber=").append(target.delayMillis)
                    .append("&deviceModel=").append(Uri.encode(Build.MODEL))
                    .append("&gameTime=").append((int)target.weight).append("&idfa=").append(TTPUtils.getAdvertisingId());

            // An empty or null name sends the literal "NA" so the ttID parameter is always
            // present.
            if (target.name != null && !target.name.isEmpty()) {
                stringBuilder.append("&ttID=").append(Uri.encode(target.name));
            } else {
                stringBuilder.append("&ttID=").append("NA");
            }

            // The web activity reads the finished URL from this extra key.
            showWebUI.putExtra("com.promotion.ttplugins.caltavia.PromotionPageWebViewActivity.url", stringBuilder.toString());
            showWebUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 100 identifies this launch in the activity's onActivityResult;
            // single-top reuses an existing instance at the top of the stack.
            activity.startActivityForResult(showWebUI, 100);

        }
    }
}
