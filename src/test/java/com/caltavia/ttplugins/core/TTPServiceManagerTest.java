/*
 * Tests the service manager on a Robolectric activity. Setup must register the services and relay
 * lifecycle callbacks to Unity as messages. The session counter must advance after sessionTime
 * seconds in the background and survive a new manager on the same activity. The tests also cover
 * back-press delegation, the events log file, the geo code fetched from a loopback server and kept
 * for the next run, CPE thresholds fed by mission ids, and days since install across a daylight
 * saving change. Several tests build a second TTPServiceManager on the same activity to stand for
 * the next launch, relying on state that the first one wrote to local storage.
 */
package com.caltavia.ttplugins.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TTPServiceManagerTest {

    @Test
    public void setupFillsTheMapAndRelaysTheLifecycleToUnity() {
        TestGame game = new TestGame();
        // Calls the manager's own setup directly with false rather than TestGame.setup, so no
        // configuration is supplied and the defaults below apply.
        game.manager.setup(game.activity, false);
        game.controller.start().resume().pause().stop().destroy();

        assertNotNull(game.manager.getService(TTPAppInfo.class));
        assertNotNull(game.manager.getService(PopupNotifier.class));
        // With no configuration given, the global sessionTime defaults to 300.
        assertEquals(300, game.manager.getGlobalConfiguration().optInt("sessionTime"));
        // Pause is not among the messages asserted; OnNewTTPSession comes from the first start.
        for (String method : new String[]{"OnNativeAndroidStart", "OnNativeAndroidResume", "OnNativeAndroidStop",
                "OnNativeAndroidDestroy", "OnNewTTPSession"}) {
            assertTrue(method, TestGame.received(method));
        }
    }

    @Test
    public void testModeTakesTheCachedSectionsFirst() throws Exception {
        // The supplied global section overrides the default, giving 7 instead of 300.
        TestGame game = new TestGame().setup(new JSONObject("{\"global\":{\"sessionTime\":7},\"additionalConfig\":{}}"));
        assertEquals(7, game.manager.getGlobalConfiguration().optInt("sessionTime"));
    }

    @Test
    public void aResumeAfterTheSessionTimeStartsANewSessionWhoseNumberIsKept() throws Exception {
        // A one-second sessionTime lets the test cross the limit by sleeping 1.1 seconds instead
        // of mocking the clock.
        TestGame game = new TestGame().setup(new JSONObject("{\"global\":{\"sessionTime\":1},\"additionalConfig\":{}}"));
        game.controller.start().resume().pause();
        assertEquals(1, game.manager.getSessionMgr().getSessionNumber());
        Thread.sleep(1100);
        game.controller.resume();
        assertEquals(2, game.manager.getSessionMgr().getSessionNumber());
        // Exactly two new-session messages: one for the first resume and one for the resume after
        // the gap.
        assertEquals(2, TestGame.messages().stream().filter(m -> m.contains(".OnNewTTPSession(")).count());

        TTPServiceManager nextRun = new TTPServiceManager();
        // A new manager on the same activity reads the stored number 2 rather than starting again
        // at 1.
        nextRun.setup(game.activity, true);
        assertEquals(2, nextRun.getSessionMgr().getSessionNumber());
    }

    @Test
    public void versionsAndPackageInfo() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
        assertEquals("5.8.0.467", TTPServiceManager.getTTPVersion());
        assertTrue(game.manager.getPackageInfo().contains("Service -  TTPServiceManager, Version - "));
        assertEquals(game.manager, game.manager.getService(TTPServiceManager.class));
    }

    @Test
    public void backPressIsAnsweredByTheListeners() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
        // Returns false while no registered listener claims the back press.
        assertFalse(game.manager.onBackPressed());
        game.manager.getAppLifeCycleMgr().register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onBackPressed() {
                return true;
            }
        });
        assertTrue(game.manager.onBackPressed());
    }

    @Test
    public void eventsFileGivesTheEventBackAndDropsMalformedJson() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
        game.manager.writeEventToEventsFileHandler("Game", "levelUp", "{\"level\":3}");
        // The payload {level is not valid JSON, so this event must not appear when both names are
        // requested back.
        game.manager.writeEventToEventsFileHandler("Game", "broken", "{level");
        String events = game.manager.getEventsFromLogFile("Game", "levelUp,broken");
        assertTrue(events, events.contains("\"level\":3"));
        assertFalse(events, events.contains("broken"));
    }

    @Test
    public void geoCodeComesFromTheServerAndIsKeptForTheNextRun() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geolocation", exchange -> {
            byte[] body = "{\"geoCode\":\"IL\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TestGame game = new TestGame().setup(new JSONObject("{\"global\":{\"workWithHttps\":false},"
                    + "\"additionalConfig\":{\"geoLocationServer\":\"127.0.0.1:" + server.getAddress().getPort() + "\"}}"));
            GeoService geo = (GeoService) game.manager.getService(GeoService.class);
            List<String> fetched = new ArrayList<>();
            geo.registerModule(fetched::add);
            geo.connectToGEOServer();
            assertEquals(Collections.singletonList("IL"), fetched);

            // Stopped before the next run, so the IL that nextRun reports can only come from
            // storage.
            server.stop(0);
            TTPServiceManager nextRun = new TTPServiceManager();
            nextRun.setup(game.activity, true);
            assertEquals("IL", ((GeoService) nextRun.getService(GeoService.class)).getGeo());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missionCompletedIdReachesTheCpeManagerOnlyAsANumber() throws Exception {
        // A single threshold of 5 in the ltv window means that reaching mission 5 should set
        // reached_level_5_ltv.
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{\"cpe_configs\":"
                + "{\"level\":{\"thresholds\":[5],\"windows\":[\"ltv\"]}}}}"));
        TTPLocalStorage storage = (TTPLocalStorage) game.manager.getService(TTPLocalStorage.class);
        // Gives the setup listener's thread time to hand services to the CPE manager before
        // mission ids arrive.
        Thread.sleep(300); // the CPE manager takes its services from a setup listener's thread
        // A non-numeric id must leave no key at all, not even a false one.
        game.manager.setMissionCompletedId("five");
        assertFalse(storage.hasKey("reached_level_5_ltv"));
        game.manager.setMissionCompletedId("5");
        assertTrue(storage.getBoolean("reached_level_5_ltv", false));
        assertNotNull(game.manager.getService(CpeEventManager.class));
    }

    @Test
    public void daysSinceInstallCountCalendarDaysAcrossADaylightSavingChange() throws Exception {
        // The default zone is saved so that the finally block can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone newYork = DateTimeZone.forID("America/New_York");
        TimeZone.setDefault(newYork.toTimeZone());
        try {
            TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
            TTPGameTimeManager time = (TTPGameTimeManager) game.manager.getService(TTPGameTimeManager.class);
            // Clocks go forward on 8 March 2026 there, so that day has 23 hours.
            DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 3, 7, 12, 0, newYork).getMillis());
            time.setInstallTimeOffsetByDays(0);
            DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 3, 9, 12, 0, newYork).getMillis());
            assertEquals(2, time.getDaysSinceInstall());
        } finally {
            // Restores the system clock and zone, since both are global and would leak into other
            // tests.
            DateTimeUtils.setCurrentMillisSystem();
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void md5IsTheStandardThirtyTwoDigitHex() {
        // The known MD5 of the string a, as 32 lowercase hex digits with its leading zero kept.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", TTPUtils.md5("a"));
    }
}
