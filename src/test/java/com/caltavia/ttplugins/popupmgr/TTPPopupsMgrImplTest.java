/*
 * Checks how the popup manager decides whether an ad source may show, through shouldShowStatus and
 * shouldShow, under popupsMgr configs built per test. Each test calls start, which sets up a
 * TestGame with the config and resumes it once, then drives the manager with show, close and fail
 * events, levels, purchase reports and pause/resume cycles. Session and game time come from the
 * joda clock, which is fixed before each test and moved only by advance, so every duration is
 * exact. The ad-time test instead uses real sleeps and Firebase's logged events, and the geo test
 * serves a country code from a local HTTP server.
 */
package com.caltavia.ttplugins.popupmgr;

import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_INTERSTITIAL;
import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_LOADING_SCREEN;
import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_OPENADS;
import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_RV;
import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_STAND;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_ALREADY_SHOWING;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_DISABLED_LOCATION;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_GAME_TIME_TO_FIRST_POPUP;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_LEVEL_TO_FIRST_POPUP;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_SESSION_COUNT_TO_FIRST_POPUP;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_SESSION_TIME_TO_FIRST_POPUP;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_TIME_BETWEEN_POPUPS;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_TIME_BETWEEN_RV_AND_INTER;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.SHOULD_SHOW;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The popup manager as setup loads it; session and game time run on a fixed joda clock. */
@RunWith(RobolectricTestRunner.class)
public class TTPPopupsMgrImplTest {

    private TestGame game;
    private PopupMgr mgr;

    @Before
    public void fixTheClock() {
        // Every check depends only on how far advance has moved the clock from this start, so
        // results do not vary between runs.
        DateTimeUtils.setCurrentMillisFixed(1_800_000_000_000L);
    }

    @After
    public void freeTheClock() {
        // The joda clock is static, so without this a fixed time would leak into later tests in
        // the same JVM.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static void advance(int seconds) {
        // Multiplying by 1000L widens to long before the product is formed, so large second counts
        // cannot overflow int; advance(400) moves the clock 400_000 ms.
        DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + seconds * 1000L);
    }

    /** Setup with a popupsMgr section (byCountry Default and IL), then the game's first resume. */
    private void start(String defaultConfig, String extraSections) throws Exception {
        // With defaultConfig "{}" and extraSections "" this yields
        // {"popupsMgr":{"byCountry":{"Default":{},"IL":{...}}}}. extraSections must start with a
        // comma because it is appended after the popupsMgr object.
        game = new TestGame().setup(new JSONObject("{\"popupsMgr\":{\"byCountry\":{\"Default\":" + defaultConfig
                + ",\"IL\":{\"firstPopupAtSession\":3,\"levelToFirstPopup\":2}}}" + extraSections + "}"));
        // The first resume opens session 1. mgr is fetched only after setup, so it is the instance
        // built from this config.
        game.controller.start().resume();
        mgr = game.manager.getPopUpMgr();
    }

    private void newSession() {
        game.controller.pause();
        // The 400 s in the background make the resume a new session, and the first-popup test
        // shows this time is not counted as game time.
        advance(400);
        game.controller.resume();
    }

    private PopupMgr.ShouldShowStatus inter() {
        // "menu" is never a disabled location in these configs, so only the timing and count rules
        // decide.
        return mgr.shouldShowStatus(TTP_INTERSTITIAL, "menu");
    }

    private void showAndClose(TTPsourceType source) {
        // All three events happen at the same clock instant, so the interval checks count from
        // this moment.
        mgr.onRequestShow(source);
        mgr.onShow(source);
        mgr.onClose(source);
    }

    @Test
    public void anInterstitialWaitsForTheFirstPopupRules() throws Exception {
        // The first failing rule is reported in this order: session time, session count, game
        // time, level. Trace: at 0 s the session time is under 30. At 40 s the session count is
        // still 1, below 2. In session 2 the session time restarts. At 80 s of play the game time
        // is under 100. At 110 s the level is still below 3.
        start("{\"firstPopupAtSession\":2,\"levelToFirstPopup\":3,\"sessionTimeToFirstPopupBySession\":{\"1\":30},"
                + "\"gameTimeToFirstPopupBySession\":{\"1\":100}}", "");
        assertTrue(mgr instanceof TTPPopupsMgrImpl);
        assertEquals(DECLINED_SESSION_TIME_TO_FIRST_POPUP, inter());
        advance(40);
        assertEquals(DECLINED_SESSION_COUNT_TO_FIRST_POPUP, inter());
        newSession();
        assertEquals(DECLINED_SESSION_TIME_TO_FIRST_POPUP, inter());
        advance(40); // 80 s of play: 40 in each session, the time in the background left out
        assertEquals(DECLINED_GAME_TIME_TO_FIRST_POPUP, inter());
        advance(30);
        assertEquals(DECLINED_LEVEL_TO_FIRST_POPUP, inter());
        // The string name gives the same decision as the enum.
        assertFalse(mgr.shouldShow("interstitial"));
        mgr.setLevel(3);
        // Dropping back to level 1 after reaching 3 does not block again, so reaching the level
        // once is enough.
        mgr.setLevel(1);
        assertEquals(SHOULD_SHOW, inter());
        assertTrue(mgr.shouldShow("interstitial"));
    }

    @Test
    public void anotherSourceShowingDeclinesButARewardedAdPasses() throws Exception {
        start("{\"ecpmToResetProfileBySession\":{\"1\":50}}", "");
        List<String> closed = new ArrayList<>();
        // The listener runs on close and records whether an interstitial may show at that moment.
        // The single "true" shows that it ran once and that the stand no longer counts as showing
        // when listeners run.
        mgr.addListener(() -> closed.add(String.valueOf(mgr.shouldShow(TTP_INTERSTITIAL))));

        mgr.onRequestShow(TTP_STAND);
        assertEquals(DECLINED_ALREADY_SHOWING, inter());
        // Even an ecpm of 1e9, far above the threshold of 50, does not override another source
        // that is already showing.
        assertEquals(DECLINED_ALREADY_SHOWING, mgr.shouldShowStatus(TTP_INTERSTITIAL, "menu", 1e9));
        // A rewarded video is not blocked by another source showing.
        assertTrue(mgr.shouldShow(TTP_RV));
        mgr.onClose("stand");
        assertEquals(List.of("true"), closed);

        mgr.onShow("rewardedVideo");
        assertFalse(mgr.shouldShow(TTP_RV));
        assertFalse(mgr.shouldShow(TTP_INTERSTITIAL));
        // A failed show clears the showing state, so the rewarded source is allowed again.
        mgr.onShowFailed(TTP_RV);
        assertTrue(mgr.shouldShow(TTP_RV));

        mgr.onRequestShow(TTP_LOADING_SCREEN);
        // While a loading screen shows, open ads still pass but interstitials do not.
        assertTrue(mgr.shouldShow(TTP_OPENADS));
        assertFalse(mgr.shouldShow(TTP_INTERSTITIAL));
    }

    @Test
    public void onCloseLogsTheAdTimeOnScreenWithoutTheBackground() throws Exception {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(null);
        // Events logged by earlier tests are counted here, so only the entries after this index
        // are searched.
        int before = firebase.getLoggedEvents().size();
        // The analytics section and the filter override let the adDisplayTime event through.
        start("{}", ",\"analytics\":{},\"additionalConfig\":{\"AnalyticsFilterOverride\":[\"adDisplayTime\"]}");

        mgr.onRequestShow(TTP_INTERSTITIAL);
        mgr.onShow(TTP_INTERSTITIAL, "levelEnd", "network");
        mgr.onDidShow(TTP_INTERSTITIAL);
        ActivityController<Activity> ad = Robolectric.buildActivity(Activity.class).create().start().resume();
        // The joda clock stays fixed, so adTime=1 can only come from these real sleeps: 1.2 s with
        // the ad activity resumed, then 1 s paused, which is left out.
        Thread.sleep(1200);
        ad.pause(); // the game goes to the background during the ad
        Thread.sleep(1000);
        ad.resume();
        ad.pause();
        mgr.onClose(TTP_INTERSTITIAL);
        // Closing the ad unregisters the ad-show listener from the lifecycle manager.
        assertFalse(game.manager.getAppLifeCycleMgr().isAdShowListenerRegistered());

        // The analytics module sends it to Firebase once Firebase is ready.
        List<String> sent = new ArrayList<>();
        long end = System.currentTimeMillis() + 10_000;
        while (sent.isEmpty() && System.currentTimeMillis() < end) {
            // The analytics module posts to the main looper, so it is idled on each pass, for up
            // to 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> events = firebase.getLoggedEvents();
            events.subList(before, events.size()).stream().filter(e -> e.startsWith("adDisplayTime {")).forEach(sent::add);
            Thread.sleep(20);
        }
        assertEquals(1, sent.size());
        // Strips the "adDisplayTime {" prefix and the closing brace, then splits the key=value
        // pairs on ", ".
        List<String> params = Arrays.asList(sent.get(0).substring("adDisplayTime {".length(), sent.get(0).length() - 1).split(", "));
        assertTrue(sent.get(0), params.containsAll(Arrays.asList("adTime=1", "location=levelEnd", "adProvider=network",
                "adType=interstitial", "sessionIndex=1")));
    }

    @Test
    public void theGeoCodeSelectsItsCountryAndRemoteConfigKeysWin() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geolocation", exchange -> {
            byte[] body = "{\"geoCode\":\"IL\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // workWithHttps false makes the geo request plain http to host:port on this server.
            start("{}", ",\"global\":{\"workWithHttps\":false},\"additionalConfig\":{\"geoLocationServer\":\"127.0.0.1:"
                    + server.getAddress().getPort() + "\"}");
            GeoService geo = (GeoService) game.manager.getService(GeoService.class);
            // Before the lookup the empty Default section applies. After the IL answer, IL's
            // firstPopupAtSession 3 declines in session 1.
            assertEquals(SHOULD_SHOW, inter());
            geo.connectToGEOServer();
            assertEquals(DECLINED_SESSION_COUNT_TO_FIRST_POPUP, inter());

            ((RemoteConfig.Listener) mgr).onRemoteConfigReady(new JSONObject("{\"firstPopupAtSession\":1}"));
            assertEquals(DECLINED_LEVEL_TO_FIRST_POPUP, inter());
            geo.connectToGEOServer();
            assertEquals(DECLINED_LEVEL_TO_FIRST_POPUP, inter());
        } finally {
            server.stop(0);
        }
        TTPServiceManager nextRun = new TTPServiceManager();
        // A second setup on the same activity still declines on the level, so both the country and
        // the remote key outlast the first manager.
        nextRun.setup(game.activity, true);
        assertEquals(DECLINED_LEVEL_TO_FIRST_POPUP, nextRun.getPopUpMgr().shouldShowStatus(TTP_INTERSTITIAL, "menu"));
    }

    @Test
    public void intervalsGoBySessionAndARewardedAdHoldsTheNextInterstitial() throws Exception {
        // Session 1 waits 10 s after the first interstitial and 20 s after the second; session 2
        // waits 50 s; after a rewarded video the wait is 60 s. Trace: 5 and 15 decline, 11 and 21
        // pass; 30 declines after the rewarded video, 61 passes; in session 2, 30 declines and 51
        // passes.
        start("{\"popupsIntervalsBySession\":{\"1\":[10,20],\"2\":[50]},\"timeBetweenRvAndInterBySession\":{\"1\":60}}", "");
        showAndClose(TTP_INTERSTITIAL);
        advance(5);
        assertEquals(DECLINED_TIME_BETWEEN_POPUPS, inter());
        advance(6);
        assertEquals(SHOULD_SHOW, inter());
        showAndClose(TTP_INTERSTITIAL);
        advance(15);
        assertEquals(DECLINED_TIME_BETWEEN_POPUPS, inter());
        advance(6);
        assertEquals(SHOULD_SHOW, inter());

        showAndClose(TTP_RV);
        advance(30);
        assertEquals(DECLINED_TIME_BETWEEN_RV_AND_INTER, inter());
        advance(31);
        assertEquals(SHOULD_SHOW, inter());

        newSession();
        assertEquals(SHOULD_SHOW, inter());
        showAndClose(TTP_INTERSTITIAL);
        advance(30);
        assertEquals(DECLINED_TIME_BETWEEN_POPUPS, inter());
        advance(21);
        assertEquals(SHOULD_SHOW, inter());
    }

    @Test
    public void disabledLocationsAndRecentPurchasesDeclineUnlessTheEcpmIsOverTheThreshold() throws Exception {
        // levelEnd is disabled, a purchase blocks for 10 absolute minutes or 5 minutes of game
        // time, and an ecpm above 50 overrides.
        start("{\"locationsToDisable\":[\"levelEnd\"],\"absoluteTimeSinceLastPurchaseInMinutes\":10,"
                + "\"gameTimeSinceLastPurchaseInMinutes\":5,\"ecpmToResetProfileBySession\":{\"1\":50}}", "");
        assertEquals(SHOULD_SHOW, inter());
        assertEquals(DECLINED_DISABLED_LOCATION, mgr.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));
        // An ecpm equal to the threshold, 50, does not override; 60 does, and is reported as
        // SHOULD_SHOW_ECPM_THRESHOLD.
        assertEquals(DECLINED_DISABLED_LOCATION, mgr.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd", 50));
        assertEquals(SHOULD_SHOW_ECPM_THRESHOLD, mgr.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd", 60));

        mgr.reportPurchaseDate(TTPUtils.now());
        assertEquals(DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, inter());
        // A recent purchase blocks open ads too, but not an interstitial with ecpm 60 or a
        // rewarded video.
        assertFalse(mgr.shouldShow(TTP_OPENADS));
        assertTrue(mgr.shouldShow(TTP_INTERSTITIAL, 60));
        assertTrue(mgr.shouldShow(TTP_RV));

        // Subtracting 11*60 passes the 10-minute absolute rule, so now() counts in seconds. No
        // game time has passed since the report, so the 5-minute game-time rule declines until 300
        // s of play.
        mgr.reportPurchaseDate(TTPUtils.now() - 11 * 60);
        assertEquals(DECLINED_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, inter());
        advance(300);
        assertEquals(SHOULD_SHOW, inter());
    }
}
