package com.caltavia.ttplugins.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.Stand;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionPageTest {

    private PromoServer server;

    @Before
    public void startServer() throws Exception {
        server = new PromoServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private JSONObject configuration() throws Exception {
        // HTTPS is turned off so the SDK talks plain HTTP to the local server named as
        // serverDomain.
        return new JSONObject("{\"global\":{\"workWithHttps\":false},\"additionalConfig\":{},"
                + "\"promotion\":{\"serverDomain\":\"" + server.address() + "\"}}");
    }

    private String pagePath(TestGame game) {
        return "/stand/remote-config/v1/google/" + game.activity.getPackageName();
    }

    /** A page with one campaign unit whose creative zip holds a.png; the skin has index.html. */
    private void servePage(TestGame game) throws Exception {
        String base = "http://" + server.address();
        // The skin URL carries ?v=3, but the server looks it up under /skin.zip.
        server.put(pagePath(game), "{\"promotionPage\":{\"type\":\"campaign\",\"skinUrl\":\"" + base + "/skin.zip?v=3\","
                + "\"adUnits\":[{\"adUnitId\":\"u1\",\"type\":\"campaign\",\"bundleId\":\"com.other.game\","
                + "\"creativeSets\":[{\"compressedResources\":\"" + base + "/c1.zip\",\"priorities\":{\"1\":1},"
                + "\"resources\":{\"image\":\"a.png\"}}]}]}}");
        server.bodies.put("/skin.zip", PromoServer.zip("index.html", "<html>skin</html>"));
        server.bodies.put("/c1.zip", PromoServer.zip("a.png", "png"));
    }

    @Test
    public void pageLoadsFromTheServerAndTheNextRunUsesTheCacheOn304() throws Exception {
        TestGame game = new TestGame();
        servePage(game);
        // With an ETag set, the second run's revalidation is answered with 304.
        server.etag = "\"e1\"";
        game.setup(configuration());
        game.controller.start().resume();
        PromoServer.await("loaded", () -> TestGame.received("OnPromotionLoaded"));

        assertTrue(TestGame.messages().contains("TTPluginsGameObject.OnPromotionLoaded({\"loaded\":true})"));
        assertTrue(game.manager.getStand().isStandReady());
        File promo = new File(game.activity.getCacheDir(), "ttpsdk/promoPage");
        assertTrue(new File(promo, "moreApps/index.html").exists());
        assertTrue(new File(promo, "adUnits/u1/a.png").exists());
        String content = new TTPFileUtils().getStringFromFile(promo + "/moreApps/content.json");
        assertTrue(content, new JSONObject(content).getJSONObject("promotionPage").getJSONArray("adUnits")
                .getJSONObject(0).getBoolean("selected"));
        // Exactly one page request with the orientation query is logged on the first run.
        assertTrue(server.requests.toString(), server.count(pagePath(game) + "?orientation=") == 1);

        TestGame next = new TestGame().setup(configuration());
        next.controller.start().resume();
        // the first game hears this run's start too, so this run's own stand is what is awaited
        PromoServer.await("loaded again", () -> next.manager.getStand().isStandReady());
        // The newest logged request must be the page request revalidated with the stored ETag;
        // skin and creative were each fetched once in all, so the 304 run used the cache.
        assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).endsWith("If-None-Match:\"e1\""));
        assertEquals(1, server.count("/skin.zip"));
        assertEquals(1, server.count("/c1.zip"));
    }

    @Test
    public void aServerFailureWithNoCacheFailsTheLoad() throws Exception {
        TestGame game = new TestGame().setup(configuration());
        game.controller.start().resume();
        // an earlier test's page loading thread may still report its own load
        PromoServer.await("failed", () -> TestGame.messages().contains("TTPluginsGameObject.OnPromotionLoaded({\"loaded\":false,\"error\":\"moreApps\"})"));
        // No body was put for the page path, so the server answered 500 and nothing was cached.
        assertFalse(game.manager.getStand().isStandReady());
    }

    /** Records the reasons the stand gives for failing to show. */
    private static List<Stand.Listener.FailReason> failReasons(Stand stand) {
        List<Stand.Listener.FailReason> reasons = new ArrayList<>();
        // A dynamic proxy implements the listener; only onDidFailShow is recorded, and every other
        // call is ignored by returning null.
        stand.addListener((Stand.Listener) Proxy.newProxyInstance(Stand.class.getClassLoader(), new Class<?>[]{Stand.Listener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onDidFailShow")) {
                        reasons.add((Stand.Listener.FailReason) args[0]);
                    }
                    return null;
                }));
        return reasons;
    }

    /** The skin's call to the native side: a privotec:// navigation carrying the action. */
    private static void skinAction(WebView web, String action) throws Exception {
        // The JSON is URL-encoded into the response parameter inside an actions array, then the
        // looper is idled so the action's main-thread work runs.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "privotec://action?response=" + URLEncoder.encode("{\"actions\":[" + action + "]}", "UTF-8"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showOpensThePageAndItsActionsClickCountImpressionsLogAndClose() throws Exception {
        TestGame game = new TestGame();
        servePage(game);
        server.put("/imp1", "ok");
        // Enables the DeltaDNA agent and a default popup manager entry, so analytics actions and
        // popup declines can be observed.
        game.setup(configuration().put("analytics", new JSONObject("{\"deltaDna\":{}}"))
                .put("popupsMgr", new JSONObject("{\"byCountry\":{\"Default\":{}}}")));
        game.controller.start().resume();
        PromoServer.await("loaded", () -> game.manager.getStand().isStandReady());
        Stand stand = game.manager.getStand();
        List<Stand.Listener.FailReason> reasons = failReasons(stand);

        // The popup manager is asked: the game's own popup, or the page itself, showing declines.
        game.manager.getPopUpMgr().onShow("rateus");
        assertFalse(stand.showStand("moreApps"));
        game.manager.getPopUpMgr().onClose("rateus");
        assertTrue(stand.showStand("moreApps"));
        assertTrue(TestGame.received("OnPopupShown"));
        assertFalse(stand.showStand("moreApps"));
        assertEquals(Arrays.asList(Stand.Listener.FailReason.POPUPS_MGR_DECLINED, Stand.Listener.FailReason.POPUPS_MGR_DECLINED), reasons);
        Intent page = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        // The page activity receives its file URL through this extra; the URL points into the
        // cached moreApps skin and carries size, location and session number.
        String url = page.getStringExtra("com.promotion.ttplugins.caltavia.PromotionPageWebViewActivity.url");
        assertTrue(url, url.startsWith("file://" + game.activity.getCacheDir() + "/ttpsdk/promoPage/moreApps/index.html?width="));
        assertTrue(url, url.contains("&location=moreApps&sessionNumber=1&"));

        ActivityController<PromotionPageWebViewActivity> pageActivity = Robolectric.buildActivity(PromotionPageWebViewActivity.class, page).setup();
        // The page loads the URL only after window focus and a looper idle.
        pageActivity.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = pageActivity.get().webView.getWebView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The impression action must send its URL to the server and, with the click below, raise
        // the unit's stored counts to 1 each.
        skinAction(web, "{\"type\":\"impressions\",\"impressionUrls\":[\"http://" + server.address() + "/imp1\"],\"adUnitIds\":[\"u1\"]}");
        PromoServer.await("impression sent", () -> server.count("/imp1") == 1);
        skinAction(web, "{\"type\":\"click\",\"id\":\"com.other.game\",\"link\":\"https://play.google.com/store/apps/details?id=com.other.game\",\"adUnitId\":\"u1\"}");
        // A click opens the store link as an ACTION_VIEW intent.
        Intent opened = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", opened.getDataString());
        android.content.SharedPreferences counts = game.activity.getSharedPreferences("adUnitGatheredDatau1", 0);
        assertEquals(1, counts.getInt("impressions", 0));
        assertEquals(1, counts.getInt("clicks", 0));
        skinAction(web, "{\"type\":\"analytics\",\"eventName\":\"promo_event\",\"provider\":\"ddna\",\"params\":{\"k\":\"v\"}}");
        // The analytics event reaches DeltaDNA with the skin's params plus a mode field.
        assertTrue(PromoServer.deltaDna("promo_event", "\"k\":\"v\",\"mode\":\"NA\""));

        // Closing sends both close messages and a Close uiInteraction event, finishes the activity
        // within 300 ms, and lets the stand show again.
        skinAction(web, "{\"type\":\"close\"}");
        assertTrue(TestGame.received("OnPromotionClosed"));
        assertTrue(TestGame.received("OnPopupClosed"));
        assertTrue(PromoServer.deltaDna("uiInteraction", "\"UIAction\":\"Close\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(pageActivity.get().isFinishing());
        assertTrue(stand.showStand("moreApps"));
    }

    @Test
    public void showFailsWhenNotReadyOrOffline() throws Exception {
        // The game is set up but never started, so no page has loaded and the first show fails as
        // not ready.
        TestGame game = new TestGame().setup(configuration());
        Stand stand = game.manager.getStand();
        List<Stand.Listener.FailReason> reasons = failReasons(stand);
        assertFalse(stand.showStand("moreApps"));
        // A null active network makes the next show fail for the network instead.
        shadowOf((ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(stand.showStand("moreApps"));
        assertEquals(Arrays.asList(Stand.Listener.FailReason.NOT_READY, Stand.Listener.FailReason.NETWORK_UNAVAILABLE), reasons);
        // Each failed show also sends OnPromotionClosed to Unity, two in all here.
        assertEquals(2, TestGame.messages().stream().filter(m -> m.equals("TTPluginsGameObject.OnPromotionClosed()")).count());
    }

    @Test
    public void aSoundTheSkinLacksIsNotPlayedAndThePageStillCloses() throws Exception {
        TestGame game = new TestGame();
        servePage(game);
        game.setup(configuration());
        game.controller.start().resume();
        PromoServer.await("loaded", () -> game.manager.getStand().isStandReady());
        assertTrue(game.manager.getStand().showStand("moreApps"));
        Intent page = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        ActivityController<PromotionPageWebViewActivity> pageActivity = Robolectric.buildActivity(PromotionPageWebViewActivity.class, page).setup();
        pageActivity.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = pageActivity.get().webView.getWebView();

        // A sound missing from the skin is skipped, and the close that follows still finishes the
        // page.
        skinAction(web, "{\"type\":\"playSound\",\"fileName\":\"missing.mp3\"}");
        skinAction(web, "{\"type\":\"close\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(pageActivity.get().isFinishing());
    }
}
