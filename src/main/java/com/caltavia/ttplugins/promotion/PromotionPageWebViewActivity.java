/*
 * Full-screen activity that hosts the promotion page web view and passes its events on as
 * broadcasts. onCreate wires the close callback and the analytics, click and impressions actions
 * so each sends a "PromotionPageIntent" carrying the action name, the action's JSON as a string
 * and this process id. The page is started on the first window focus, using the url extra. Back
 * and onStop close the web view and post CloseActivityRunnable after 300 ms, and an onNewIntent
 * carrying the close flag posts FinishActivityRunnable after the same delay.
 */
package com.caltavia.ttplugins.promotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.caltavia.ttplugins.core.common.TTPFormWebView;

import org.json.JSONObject;

public class PromotionPageWebViewActivity extends Activity {
    public PromotionPageWebView webView;
    /**
     * Guards onWindowFocusChanged so the web view is started once, even though focus can be gained
     * many times.
     */
    public boolean started = false;

    @Override
    public final void onBackPressed() {
        // Closes the web view with an empty payload and posts CloseActivityRunnable after 300 ms.
        // super is not called, so back is handled entirely here.
        this.webView.closeWebView(new JSONObject());
        new Handler().postDelayed(new CloseActivityRunnable(this), 300);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.webView = new PromotionPageWebView("google", null);
        this.webView.setDelegate(new TTPFormWebView.TTFormDelegate() {
            @Override
            public void onClosed(JSONObject data) {
                // All four callbacks use the same broadcast shape and differ only in the action
                // value, so receivers can dispatch on "action".
                Intent intent = new Intent("PromotionPageIntent");
                intent.putExtra("actionParams", data.toString());
                intent.putExtra("action", "close");
                intent.resolveType(PromotionPageWebViewActivity.this);
                intent.putExtra("processId", Integer.toString(android.os.Process.myPid()));
                PromotionPageWebViewActivity.this.sendBroadcast(intent);
                new Handler().postDelayed(new CloseActivityRunnable(PromotionPageWebViewActivity.this), 300);
            }
        });
        this.webView.mapAction("analytics", new TTPFormWebView.TTFormAction() {
            @Override
            public void doAction(JSONObject data) {
                Intent intent = new Intent("PromotionPageIntent");
                intent.putExtra("actionParams", data.toString());
                intent.putExtra("action", "analytics");
                intent.resolveType(PromotionPageWebViewActivity.this);
                intent.putExtra("processId", Integer.toString(android.os.Process.myPid()));
                PromotionPageWebViewActivity.this.sendBroadcast(intent);
            }
        });
        this.webView.mapAction("click", new TTPFormWebView.TTFormAction() {
            @Override
            public void doAction(JSONObject data) {
                Intent intent = new Intent("PromotionPageIntent");
                intent.putExtra("actionParams", data.toString());
                intent.putExtra("action", "click");
                intent.resolveType(PromotionPageWebViewActivity.this);
                intent.putExtra("processId", Integer.toString(android.os.Process.myPid()));
                PromotionPageWebViewActivity.this.sendBroadcast(intent);
            }
        });

        this.webView.mapAction("impressions", new TTPFormWebView.TTFormAction() {
            @Override
            public void doAction(JSONObject data) {
                Intent intent = new Intent("PromotionPageIntent");
                intent.putExtra("actionParams", data.toString());
                intent.putExtra("action", "impressions");

                intent.resolveType(PromotionPageWebViewActivity.this);
                intent.putExtra("processId", Integer.toString(android.os.Process.myPid()));

                PromotionPageWebViewActivity.this.sendBroadcast(intent);
            }
        });
        Bundle extras = getIntent().getExtras();
        assert extras != null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Only an intent with the close flag set to true leads to finishing; any other new intent
        // is ignored.
        if (intent.getBooleanExtra("com.promotion.ttplugins.caltavia.PromotionPageWebViewActivity.close", false)) {
            new Handler().postDelayed(new FinishActivityRunnable(this), 300);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The immersive sticky flags hide the status and navigation bars. They are set here and
        // set again each time focus returns.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Stopping closes the page the same way back does.
        this.webView.closeWebView(new JSONObject());
        new Handler().postDelayed(new CloseActivityRunnable(this), 300);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Starting here rather than in onCreate waits until the window has focus; the url comes
        // from the launching intent's extras.
        if (!this.started) {
            this.started = true;
            Bundle extras = getIntent().getExtras();
            assert extras != null;
            this.webView.start(extras.getString("com.promotion.ttplugins.caltavia.PromotionPageWebViewActivity.url"), this);
        }
    }
}
