/*
 * Checks the no-ads purchase flow end to end against a loopback HTTP server standing in for the
 * privacy and native campaign servers. The test starts a game, waits for a banner and an
 * interstitial to load, marks no-ads as purchased, and asserts that the flag is kept, listeners
 * hear it once, banners and interstitials stop, and the native campaign is asked to hide. It then
 * checks the purchaser keyword and the purchase validation JSON, whose ids arrive on background
 * threads. A second game set up afterwards must read the kept flag and advertising id back from
 * storage. The await helper drives the Robolectric main looper so that work posted from those
 * threads runs.
 */
package com.caltavia.ttplugins.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TTPBillingTest {

    /** Runs the main looper until the condition holds (background threads post to it). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds; on each miss the loop sleeps briefly and then idles the main
        // looper, so callbacks posted from worker threads get delivered before the condition is
        // checked again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The failure message includes every Unity message so far, which usually shows which
            // step never happened.
            assertTrue("timed out waiting for " + what + "; Unity received " + TestGame.messages(), System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void noAdsIsKeptAndToldToTheAdModulesAndValidationParamsNameTheUser() throws Exception {
        // The privacy server gives the user's TTID; the native campaign server has nothing.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path containing /remote-config/ gets the privacy answer that carries the TTID tt-7;
        // every other request, including the native campaign fetch, gets an empty JSON object.
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().contains("/remote-config/")
                    ? "{\"jurisdiction\":\"NONE\",\"overrideConsentMode\":\"NE\",\"userId\":\"tt-7\"}" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Host and port only, with no scheme, because workWithHttps is false in the global section
        // below.
        String address = "127.0.0.1:" + server.getAddress().getPort();
        try {
            TestGame game = new TestGame();
            // Robolectric serves this secure setting as the advertising id, so it must be written
            // before setup starts reading it.
            Settings.Secure.putString(game.activity.getContentResolver(), "advertising_id", "ad-id-1");
            game.setup(new JSONObject().put("global", new JSONObject().put("workWithHttps", false))
                    .put("additionalConfig", new JSONObject())
                    .put("privacySettings", new JSONObject().put("serverDomain", address))
                    .put("banners", new JSONObject().put("bannersAdMobKey", "banner-unit"))
                    .put("interstitials", new JSONObject().put("interstitialsAdMobKey", "inter-unit"))
                    .put("nativeCampaign", new JSONObject().put("serverDomain", address)));
            // The activity must be started, resumed and visible before the banner shown next can
            // report a height.
            game.controller.start().resume().visible();
            Billing billing = game.manager.getBilling();
            List<Boolean> told = new ArrayList<>();
            billing.registerNoAdsItemPurchasedListener(told::add);
            game.manager.getBanners().show();
            // A loaded banner reports a height of 50; after the purchase the same message must
            // carry 0.
            await("the banner", () -> TestGame.messages().contains("TTPluginsGameObject.OnBannersStatusChange({\"adHeight\":50})"));
            await("the interstitial", () -> game.manager.getInterstitials().isReady());

            assertFalse(billing.isNoAdsItemPurchased());
            assertFalse(TestGame.received("OnNativeCampaignRequestHide"));
            // Set twice on purpose: the single true in the listener list proves a repeated value
            // is not reported again.
            billing.setNoAdsItemPurchased(true);
            billing.setNoAdsItemPurchased(true);
            assertTrue(billing.isNoAdsItemPurchased());
            assertEquals(Collections.singletonList(true), told);
            assertTrue(TestGame.messages().contains("TTPluginsGameObject.OnBannersStatusChange({\"adHeight\":0})"));
            assertFalse(game.manager.getBanners().show());
            assertFalse(game.manager.getInterstitials().isReady());
            assertFalse(game.manager.getInterstitials().show("level_end"));
            assertTrue(TestGame.received("OnNativeCampaignRequestHide"));

            // After the purchase this adds purchasers:purchasers to the keywords held by the ads
            // manager.
            billing.setPurchaserKeywordForRequest();
            TTPAdsManager adsManager = (TTPAdsManager) game.manager.getService(TTPAdsManager.class);
            assertTrue(adsManager.getKeywordsKeyValueList().contains("purchasers:purchasers"));

            // The advertising id is read on a background thread at setup, the TTID comes from the privacy server.
            await("the ids", () -> billing.getPurchaseValidationParams().contains("\"ad-id-1\"")
                    && billing.getPurchaseValidationParams().contains("\"tt-7\""));
            JSONObject params = new JSONObject(billing.getPurchaseValidationParams());
            assertEquals("ad-id-1", params.getString("googleAdvertisingId"));
            assertEquals("Appsflyer", params.getString("mmp"));
            assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(game.activity), params.getString("appsflyerUserId"));
            assertFalse(params.getString("appsflyerUserId").isEmpty());
            assertEquals("tt-7", params.getString("ttid"));
            assertEquals(((TTPLocalStorage) game.manager.getService(TTPLocalStorage.class)).getString("ttClientId"),
                    params.getString("customerUserId"));

            // A fresh game with store amazon and no server must still see the purchase and report
            // the same advertising id, under amazonAdvertisingId.
            Billing next = new TestGame().setup(new JSONObject("{\"global\":{\"store\":\"amazon\"},\"additionalConfig\":{}}"))
                    .manager.getBilling();
            assertTrue(next.isNoAdsItemPurchased());
            assertEquals("ad-id-1", new JSONObject(next.getPurchaseValidationParams()).getString("amazonAdvertisingId"));
        } finally {
            server.stop(0);
        }
    }
}
