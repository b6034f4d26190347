/*
 * Tests the analytics jobs of a game started by AnalyticsTestSupport.startGame under Robolectric.
 * Events go to Unity's DeltaDNA callback and to the Firebase test double, and the tests also cover
 * timed events, extras, user properties and their restore, accumulated ad revenue, and crash
 * reports to Crashlytics. Remote config is exercised through file features, mid-session fetches
 * and the fallback to defaults, and the geo code is served by a local HttpServer. Much of this
 * finishes on other threads, so the tests poll with await. Firebase events and Crashlytics
 * exceptions are read only past a count taken before each test acts.
 */
package com.caltavia.ttplugins.analytics;

import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.await;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.fileFeature;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.md5;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.remoteValues;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.serve;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.startGame;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.unityReceived;
import static com.caltavia.ttplugins.analytics.AnalyticsTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.CrashTool;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    /**
     * JUnit builds a new instance for each test method, so the baseline below is the number of
     * Firebase events logged before that test began.
     */
    private final FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(null);
    private final int firebaseEventsBefore = firebase.getLoggedEvents().size();

    /**
     * Only events logged past the baseline count, and each is matched by prefix, such as "levelUp
     * {", the event name followed by its parameter bundle.
     */
    private boolean firebaseGot(String eventStart) {
        List<String> events = firebase.getLoggedEvents();
        return events.subList(firebaseEventsBefore, events.size()).stream().anyMatch(e -> e.startsWith(eventStart));
    }

    /**
     * Returns the payload of the last Unity message for the method, or null when there is none.
     * For "X.OnRemoteValueReceived(5)", the start skips the dot, the method name and the
     * parenthesis (length + 2), and the final character is dropped, leaving "5".
     */
    private static String lastPayload(String method) {
        String payload = null;
        for (String message : TestGame.messages()) {
            int start = message.indexOf("." + method + "(");
            if (start >= 0) {
                payload = message.substring(start + method.length() + 2, message.length() - 1);
            }
        }
        return payload;
    }

    @Test
    public void eventsGoToDeltaDnaAndToFirebaseOnceItIsReadyAndTimedEventsEndWithTheirDuration() throws Exception {
        TestGame game = startGame("{}", "levelUp");
        TTPAnalytics analytics = (TTPAnalytics) game.manager.getAnalytics();

        // logged by setup before Firebase was ready: stored, then sent once it is
        await("the stored setup event", () -> firebaseGot("ttplugins_initialized {"));
        // The events log in the cache directory keeps the setup event with its level "Firebase",
        // the event that was stored and sent later.
        String eventsLog = new String(Files.readAllBytes(new File(game.activity.getCacheDir(), "ttp/events/events.log").toPath()));
        assertTrue(eventsLog.contains("\"event\":\"ttplugins_initialized\",\"level\":\"Firebase\""));

        // The DeltaDNA callback reaches Unity before logEvent returns, so no await is needed, but
        // the Firebase copy arrives later and must be polled.
        analytics.logEvent(6L, "levelUp", "{\"level\":3}", false, false);
        assertTrue(unityReceived("OnDDNALogEventCalled", "\"eventName\":\"levelUp\""));
        await("the Firebase event", () -> firebase.getLoggedEvents().stream().anyMatch(e -> e.startsWith("levelUp {") && e.contains("level=3")));
        assertTrue(TestGame.received("OnReceivedInstallationId"));

        // With the fourth argument true, the event is held: nothing reaches the DeltaDNA callback
        // until endLogEvent sends it with an eventDuration of 0 and the end params merged in.
        analytics.logEvent(2L, "match", "{}", true, false);
        assertFalse(unityReceived("OnDDNALogEventCalled", "\"match\""));
        analytics.endLogEvent("match", "{\"result\":\"won\"}");
        assertTrue(unityReceived("OnDDNALogEventCalled", "\"eventDuration\":0"));
        assertTrue(unityReceived("OnDDNALogEventCalled", "\"result\":\"won\""));
    }

    @Test
    public void extrasChangeLaterEventsAndUserPropertiesReachFirebaseAndTheLocalStore() throws Exception {
        TestGame game = startGame("{}", "userRestoredFromGame");
        TTPAnalytics analytics = (TTPAnalytics) game.manager.getAnalytics();

        // Extras join every event logged while they are set; after removeExtras, no message about
        // shopClosed carries "season".
        analytics.addExtras("{\"season\":\"winter\"}");
        analytics.logEvent(2L, "shopOpened", "{}", false, false);
        analytics.removeExtras("season");
        analytics.logEvent(2L, "shopClosed", "{}", false, false);
        assertTrue(unityReceived("OnDDNALogEventCalled", "\"season\":\"winter\""));
        assertFalse(TestGame.messages().stream().anyMatch(m -> m.contains("shopClosed") && m.contains("season")));

        // Each name is paired with the value at the same index, and the result reaches both
        // Firebase's user properties and the JSON the analytics module keeps.
        analytics.setUserProperties(new String[]{"userLevel"}, new String[]{"12"});
        assertEquals("12", firebase.getUserProperties().get("userLevel"));
        assertEquals("12", new JSONObject(analytics.getUserPropertiesJSON()).getString("userLevel"));

        // A restore logs userRestoredFromGame with the restored progress id and writes progress_id
        // to both the local JSON and Firebase.
        analytics.restoreUserProperties("account-1", "{\"progress_id\":\"restored-1\",\"ttpTotalGameTime\":30}");
        await("the restore event", () -> firebaseGot("userRestoredFromGame {"));
        assertTrue(firebase.getLoggedEvents().stream().anyMatch(e -> e.contains("restoredProgressId=restored-1")));
        assertEquals("restored-1", new JSONObject(analytics.getUserPropertiesJSON()).getString("progress_id"));
        assertEquals("restored-1", firebase.getUserProperties().get("progress_id"));
    }

    @Test
    public void aTimedEventEndsWithoutExtraParams() throws Exception {
        TestGame game = startGame("{}");
        TTPAnalytics analytics = (TTPAnalytics) game.manager.getAnalytics();
        analytics.logEvent(2L, "match", "{\"mode\":\"duel\"}", true, false);
        // Ending the timed event on the DeltaDNA agent directly with null params still sends it
        // with the params it started with.
        analytics.getAgent(TTPAnalytics.TTP_CLS_NAME_DELTA_DNA).endTimedEvent("match", null);
        assertTrue(unityReceived("OnDDNALogEventCalled", "\"mode\":\"duel\""));
    }

    @Test
    public void aRestoredNumberSentAsTextIsStored() throws Exception {
        TestGame game = startGame("{}");
        // The text "4" is stored in Unity's PlayerPrefs as the int 4; a failed conversion would
        // leave the default 0.
        game.manager.getAnalytics().restoreUserProperties("account-1", "{\"ttpInAppPurchases\":\"4\"}");
        assertEquals(4, TTPLocalStorage.getUnityPlayerPrefs(game.activity).getInt("ttpInAppPurchases", 0));
    }

    @Test
    public void aValueRequestedBeforeTheConfigIsReadyIsAnsweredEvenWhenTheKeyIsMissing() throws Exception {
        TestGame game = startGame("{}");
        Analytics analytics = game.manager.getAnalytics();
        // No fetch has completed, so the callback form of getRemoteValue must wait for the config,
        // and for a missing key it answers null, which String.valueOf turns into "null".
        assertFalse(analytics.didFetchComplete());
        List<String> answers = new CopyOnWriteArrayList<>();
        analytics.getRemoteValue("noSuchKey", 5, value -> answers.add(String.valueOf(value)));
        await("the answer", () -> !answers.isEmpty());
        assertEquals(Collections.singletonList("null"), answers);
    }

    @Test
    public void accumulatedAdRevenueIsLoggedPastTheThreshold() throws Exception {
        // With a threshold of 0.01, revenues of 0.004 and 0.004 make 0.008 and log nothing, and
        // the third brings the total to 0.012, which logs user_ad_revenue with that revenue.
        TestGame game = startGame("{\"aggrAdRevThreshold\":0.01}", "user_ad_revenue");
        Analytics analytics = game.manager.getAnalytics();
        await("Firebase to be ready", () -> firebaseGot("ttplugins_initialized {"));

        analytics.accumulateRevenue(0.004f);
        analytics.accumulateRevenue(0.004f);
        assertFalse(firebaseGot("user_ad_revenue {"));
        analytics.accumulateRevenue(0.004f);
        await("the revenue event", () -> firebaseGot("user_ad_revenue {") && firebase.getLoggedEvents().stream().anyMatch(e -> e.startsWith("user_ad_revenue {") && e.contains("revenue=0.012")));
    }

    @Test
    public void remoteConfigReachesTheModulesAndUnityWithItsFileConfigAndValues() throws Exception {
        // The zip is served by a local HttpServer, and the fileConfig feature carries its URL and
        // MD5.
        byte[] zip = zip("levels.json", "{\"levels\":12}");
        HttpServer server = serve(Collections.singletonMap("/files/levels.zip", zip));
        try {
            remoteValues(new JSONObject()
                    .put("clikConfigAds", new JSONObject().put("parameters", new JSONObject().put("interFrequency", 3)))
                    .put("gameConfig", new JSONObject().put("parameters", new JSONObject().put("coins", 5)))
                    .put("fileConfig_levels", fileFeature(server, "/files/levels.zip", md5(zip)))
                    .put("greeting", "hello"));
            TestGame game = startGame("{}");
            List<JSONObject> moduleConfigs = new CopyOnWriteArrayList<>();
            game.manager.getRemoteConfig().addListener(moduleConfigs::add);

            // Unity's config flattens the gameConfig parameters (coins 5) and adds disableAds
            // false; fileConfig_levels maps each zip entry name to the path of its extracted file.
            await("the remote config", () -> unityReceived("OnRemoteConfigUpdate", "hello") && !moduleConfigs.isEmpty());
            JSONObject config = new JSONObject(lastPayload("OnRemoteConfigUpdate"));
            assertEquals(5, config.getInt("coins"));
            assertFalse(config.getBoolean("disableAds"));
            File levels = new File(config.getJSONObject("fileConfig_levels").getString("levels.json"));
            assertEquals("{\"levels\":12}", new String(Files.readAllBytes(levels.toPath())));
            // Module listeners get the clikConfigAds parameters, such as interFrequency 3, plus
            // disableAds.
            JSONObject moduleConfig = moduleConfigs.get(moduleConfigs.size() - 1);
            assertEquals(3, moduleConfig.getInt("interFrequency"));
            assertTrue(moduleConfig.has("disableAds"));

            Analytics analytics = game.manager.getAnalytics();
            // Once the config is in, getRemoteValue answers Unity at once, and
            // getRemoteDictionaryForKeys takes the keys separated by ";".
            analytics.getRemoteValue("coins", 1);
            assertEquals("5", lastPayload("OnRemoteValueReceived"));
            analytics.getRemoteDictionaryForKeys("coins;greeting", 1);
            JSONObject dictionary = new JSONObject(lastPayload("OnRemoteDictionaryReceived"));
            assertEquals("hello", dictionary.getString("greeting"));
            assertEquals(5, dictionary.getInt("coins"));
        } finally {
            // The server stops, and the remote values are reset to null, the state in which a
            // fetch fails.
            server.stop(0);
            remoteValues(null);
        }
    }

    @Test
    public void aMidSessionFetchDeliversTheWatchedKeys() throws Exception {
        try {
            remoteValues(new JSONObject().put("gameConfig", new JSONObject().put("parameters", new JSONObject().put("coins", 5))));
            TestGame game = startGame("{}");
            await("the remote config", () -> unityReceived("OnRemoteConfigUpdate", "\"coins\":5"));

            // Only the watched keys "coins" and "bonus" go into the mid-session payload, so
            // "other" is left out; the callback is attached before the fetch is triggered.
            TTPAnalytics.fetchMidSessionKeysAdded(new String[]{"coins", "bonus"});
            TTPAnalytics.midSessionRemoteConfigUpdateCallbackAttached();
            remoteValues(new JSONObject().put("coins", 9).put("bonus", true).put("other", 1));
            game.manager.getAnalytics().triggerMidSessionConfigFetch(Analytics.MidSessionFetchTriggerReason.MSFTR_INAPP);

            await("the mid-session config", () -> unityReceived("OnMidSessionRemoteConfigUpdate", "\"coins\":9"));
            JSONObject midSession = new JSONObject(lastPayload("OnMidSessionRemoteConfigUpdate"));
            assertTrue(midSession.getBoolean("bonus"));
            assertFalse(midSession.has("other"));
            // The mid-session value also replaces the stored one, so getStringValue returns "9".
            assertEquals("9", game.manager.getAnalytics().getStringValue("coins"));
        } finally {
            remoteValues(null);
        }
    }

    @Test
    public void aFailedFetchFallsBackToTheDefaultsAndLogsTheAbTest() throws Exception {
        // With no remote values the fetch fails, and Unity gets the defaults, which carry
        // defaultOnly "yes", plus a DeltaDNA event with testName "requestNotSent".
        remoteValues(null);
        startGame("{}");
        await("the default config", () -> unityReceived("OnRemoteConfigUpdate", "\"defaultOnly\":\"yes\""));
        assertTrue(unityReceived("OnDDNALogEventCalled", "\"testName\":\"requestNotSent\""));
    }

    @Test
    public void theGeoCodeGoesToUnity() throws Exception {
        HttpServer server = serve(Collections.singletonMap("/geolocation", "{\"geoCode\":\"DE\"}".getBytes()));
        try {
            // geoLocationServer is given as host and port of the local server, which answers
            // "/geolocation" with a geoCode that is both sent to Unity and kept for getGeoCode.
            TestGame game = startGame("{\"geoLocationServer\":\"127.0.0.1:" + server.getAddress().getPort() + "\"}");
            game.manager.getAnalytics().getAndSendGeoCodeAsync();
            await("the geo code", () -> unityReceived("OnGeoCodeReceived", "DE"));
            assertEquals("DE", game.manager.getAnalytics().getGeoCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theCrashToolReportsToCrashlytics() throws Exception {
        TestGame game = startGame("{}");
        CrashTool crashTool = game.manager.getCrashTool();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Exceptions are read only past this count, so the ones this test sends are at index 0 and
        // 1.
        int exceptionsBefore = crashlytics.getExceptions().size();

        crashTool.addBreadCrumb("level 3 started");
        crashTool.setCustomKey("coins", 40);
        crashTool.setUserId("user-9");
        crashTool.logException("NullReferenceException: boom", "Game.Player.Jump () (at Assets/Player.cs:42)\nGame.Main:Update()\n");
        crashTool.sendNonFatalException(new IllegalStateException("bad state"));

        // Crashlytics logs hold the breadcrumb and also "TTPInitFinished" from setup; the int
        // custom key is stored as the text "40".
        assertTrue(crashlytics.getLogs().contains("level 3 started"));
        assertTrue(crashlytics.getLogs().contains("TTPInitFinished"));
        assertEquals("40", crashlytics.getCustomKeys().get("coins"));
        assertEquals("user-9", crashlytics.getUserId());
        List<Throwable> exceptions = crashlytics.getExceptions().subList(exceptionsBefore, crashlytics.getExceptions().size());
        assertEquals("NullReferenceException: boom", exceptions.get(0).getMessage());
        StackTraceElement[] trace = exceptions.get(0).getStackTrace();
        assertEquals(2, trace.length);
        assertEquals("Game.Player", trace[0].getClassName());
        assertEquals(42, trace[0].getLineNumber());
        assertEquals("Update", trace[1].getMethodName());
        assertEquals("bad state", exceptions.get(1).getMessage());
    }
}
