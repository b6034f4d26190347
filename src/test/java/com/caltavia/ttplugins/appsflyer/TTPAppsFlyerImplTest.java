/*
 * Runs TTPAppsFlyerImpl inside a Robolectric TestGame with OfflineAppsFlyer's spy in the SDK
 * singleton, so each start and logEvent runs but its listener later gets an error, and tests
 * verify calls on the spy. Each setup variant marks the device online and starts WorkManager with
 * an inline executor. It then builds the game and waits for CpeEventManager and TTPAttribution to
 * get their MMP fields. Results are read from several places: the impl's pendingEvents queue,
 * Unity messages, Firebase events logged since firebaseBefore, WorkManager's unique work, and
 * requests recorded by a local HttpServer acting as privacy and attribution server.
 */
package com.caltavia.ttplugins.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.TestWorkManager;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;
import com.caltavia.ttplugins.privacysettings.TTPPrivacySettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TTPAppsFlyerImplTest {

    private AppsFlyerLib sdk;
    private final FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(null);
    /**
     * A snapshot taken when the test instance is built, so firebaseGot ignores events logged
     * before this test.
     */
    private final int firebaseBefore = firebase.getLoggedEvents().size();
    private TestGame game;
    private TTPAppsFlyerImpl af;
    private HttpServer server;

    @Before
    public void offline() throws Exception {
        // The spy must be in the singleton before setup builds the game, so the game's AppsFlyer
        // calls reach it.
        sdk = OfflineAppsFlyer.install();
    }

    @After
    public void restore() throws Exception {
        // Puts the spied instance back so the next test spies the real SDK again rather than a
        // spy.
        OfflineAppsFlyer.uninstall(sdk);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The game's configuration: analytics (DeltaDNA, and Firebase letting the AppsFlyer events
     * through), an appsFlyer section unless null, and additionalConfig.
     */
    private static JSONObject configuration(String appsFlyer, String additionalConfig) throws Exception {
        JSONObject configuration = new JSONObject()
                .put("global", new JSONObject().put("workWithHttps", false))
                .put("analytics", new JSONObject().put("deltaDna", new JSONObject()))
                .put("additionalConfig", new JSONObject(additionalConfig).put("AnalyticsFilterOverride", new JSONArray(
                        Arrays.asList("appsFlyerAttribution", "ttpDebugAFLogEventFailed", "serverAttributionNotFound"))));
        // A null appsFlyer leaves the section out entirely, as the no-dev-key test needs.
        return appsFlyer != null ? configuration.put("appsFlyer", new JSONObject(appsFlyer)) : configuration;
    }

    private void setup(String appsFlyer, String additionalConfig) throws Exception {
        setup(configuration(appsFlyer, additionalConfig));
    }

    /** Setup with a dev key, an online device, and WorkManager as the app's manifest starts it. */
    private void setup(JSONObject configuration) throws Exception {
        game = new TestGame();
        ConnectivityManager connectivity = game.activity.getSystemService(ConnectivityManager.class);
        // An active network with INTERNET and VALIDATED capabilities makes the device look online.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Runnable::run as executor runs each task on the calling thread.
        TestWorkManager.start(game.activity, Runnable::run);
        // the device's advertising id (no Play services here): the privacy server's sends need one
        Settings.Secure.putString(game.activity.getContentResolver(), "advertising_id", "ad-id-3");
        game.setup(configuration);
        // The cast and assertNotNull fail fast if the game built no AppsFlyer implementation.
        af = (TTPAppsFlyerImpl) game.manager.getAppsFlyer();
        assertNotNull(af);
        // the setup listeners run on their own threads
        Object cpe = game.manager.getService(CpeEventManager.class);
        Object attribution = game.manager.getService(TTPAttribution.class);
        // Waits up to 2 s; until fails the setup if either field is still null.
        until(() -> field(cpe, "mmp") != null && field(attribution, "mMmpService") != null, 2000);
    }

    private void setup(String additionalConfig) throws Exception {
        // devkey123 is the key the verify calls in the tests expect.
        setup("{\"appsFlyerKey\":\"devkey123\"}", additionalConfig);
    }

    /** Each event Firebase received in this test whose line starts with the given text. */
    private List<String> firebaseGot(String start) {
        List<String> events = firebase.getLoggedEvents();
        // Only entries after firebaseBefore count. The prefix should include the space and brace,
        // as "appsFlyerAttribution {" does, so that longer event names with the same start are not
        // matched.
        return events.subList(firebaseBefore, events.size()).stream().filter(e -> e.startsWith(start)).collect(Collectors.toList());
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass is not found and ends in an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Stops on success or at the deadline. The final idle gives posted work one last run, and
        // the assert turns a timeout into a test failure rather than silently returning.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private List<String> pendingNames() {
        List<String> names = new ArrayList<>();
        // Takes the names as one snapshot under the list's monitor; in each entry first is the
        // event name and second its params map.
        synchronized (af.pendingEvents) {
            af.pendingEvents.forEach(p -> names.add(p.first));
        }
        return names;
    }

    private List<WorkInfo> work() throws Exception {
        // get blocks on WorkManager's future for the unique work name.
        return WorkManager.getInstance(game.activity).getWorkInfosForUniqueWork("TTPPendingEventsWorker").get();
    }

    private boolean workDone() {
        try {
            List<WorkInfo> infos = work();
            // An empty list counts as not done, so polling before the stop has enqueued work does
            // not pass early.
            return !infos.isEmpty() && infos.stream().allMatch(i -> i.getState() == WorkInfo.State.SUCCEEDED);
        } catch (Exception e) {
            // Any failure to read the work state counts as not done, so until keeps polling.
            return false;
        }
    }

    private List<String> unityAttributions() {
        List<String> found = new ArrayList<>();
        for (String message : TestGame.messages()) {
            if (message.contains(".AppsFlyerInstallationReceived(")) {
                // Takes the text between the first "(" and the last character, e.g.
                // "X.AppsFlyerInstallationReceived({\"a\":1})" gives {"a":1}; this relies on the
                // message ending with ")".
                found.add(message.substring(message.indexOf('(') + 1, message.length() - 1));
            }
        }
        return found;
    }

    // ---- jobs ----

    @Test
    public void startsOncePerNewSessionWithTheClientId() throws Exception {
        setup("{}");
        // Setup alone initialises the SDK with the key and enables TCF data collection, but start
        // waits for the activity to start.
        verify(sdk).init(eq("devkey123"), any(), any());
        verify(sdk).enableTCFDataCollection(true);
        verify(sdk, never()).start(any(), any(), any(AppsFlyerRequestListener.class));

        game.controller.start().resume();
        // The customer user id is the TT client id read from local storage.
        verify(sdk).setCustomerUserId(TTPUtils.getTTClientId((TTPLocalStorage) game.manager.getService(TTPLocalStorage.class)));
        verify(sdk).start(any(), eq("devkey123"), any(AppsFlyerRequestListener.class));
        until(() -> af.trackingStarted, 2000);

        game.controller.pause().resume();
        // Pause then resume is not a new session, so start is still called exactly once.
        verify(sdk, times(1)).start(any(), any(), any(AppsFlyerRequestListener.class));
        assertEquals("0", af.getMmpType());
        // The impl's id is whatever the SDK's getAppsFlyerUID returns.
        assertEquals(sdk.getAppsFlyerUID(game.activity), af.getAppsflyerId());
        assertFalse(af.getAppsflyerId().isEmpty());
    }

    @Test
    public void eventsWaitForTheStartAreFlushedRequeuedAndHandedToTheWorker() throws Exception {
        setup("{}");
        af.logEventUnity("levelUp", "{\"level\":3}");
        // Before the SDK has started, the event only waits in the queue.
        assertEquals(Collections.singletonList("levelUp"), pendingNames());
        verify(sdk, never()).logEvent(any(), eq("levelUp"), any(), any(AppsFlyerRequestListener.class));

        // Kept so the identity check below can tell the re-queued entry from the original.
        Object queued = af.pendingEvents.get(0);

        game.controller.start().resume();
        until(() -> af.trackingStarted, 2000);
        // the 10 s flush sends it; the offline SDK fails it and it is queued again
        until(() -> sdkCalls("levelUp") == 1 && af.pendingEvents.size() == 1 && af.pendingEvents.get(0) != queued, 13000);
        assertEquals("levelUp", af.pendingEvents.get(0).first);
        until(() -> firebaseGot("ttpDebugAFLogEventFailed {").size() == 1, 5000);
        String failed = firebaseGot("ttpDebugAFLogEventFailed {").get(0);
        // The failed line itself is the assertion message, so a mismatch shows what Firebase got.
        assertTrue(failed, failed.contains("eventName=levelUp") && failed.contains("code=40") && failed.contains("level=3"));

        // Pause and stop hand the queue to TTPPendingEventsWorker.
        game.controller.pause().stop();
        until(this::workDone, 15000);
        // The worker's send uses a PendingEventRequestListener, and the JSON number 3 arrives in
        // the map as Integer 3.
        verify(sdk).logEvent(any(), eq("levelUp"), argThat(m -> Integer.valueOf(3).equals(m.get("level"))),
                any(PendingEventRequestListener.class));
    }

    private int sdkCalls(String event) {
        // Counts every logEvent on the spy whose second argument is the event, whichever overload
        // or listener; worker sends count too.
        return (int) org.mockito.Mockito.mockingDetails(sdk).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals("logEvent") && event.equals(i.getArgument(1))).count();
    }

    @Test
    public void conversionDataReachesAnalyticsTheAdsManagerAndUnityOnce() throws Exception {
        setup("{}");
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("af_status", "Non-organic");
        conversion.put("media_source", "facebook_ads");
        conversion.put("campaign", "spring");
        conversion.put("campaign_id", "c-42");
        // what the SDK hands its conversion listener
        af.onConversionDataSuccess(conversion);
        conversion.put("campaign_id", "c-43");
        // A second conversion, with a different campaign_id, must not reach Unity again.
        af.onConversionDataSuccess(conversion);

        assertEquals(1, unityAttributions().size());
        JSONObject reported = new JSONObject(unityAttributions().get(0));
        assertEquals("c-42", reported.getString("campaignId"));
        assertEquals("facebook_ads", reported.getString("mediaSource"));
        assertEquals("spring", reported.getString("campaignName"));
        // The stored attribution data is the same JSON that Unity got.
        assertEquals(reported.toString(), new JSONObject(af.getAppsFlyerAttributionData()).toString());
        // The ads manager's keywords gain "sot:" followed by the media source.
        assertTrue(((TTPAdsManager) game.manager.getService(TTPAdsManager.class)).getKeywordsKeyValueList().contains("sot:facebook_ads"));
        // mask 3 reaches DeltaDNA, mask 4 Firebase
        assertTrue(TestGame.messages().stream().anyMatch(m -> m.contains(".OnDDNALogEventCalled(") && m.contains("\"appsFlyerAttribution\"")
                && m.contains("\"afAttrCampaignID\":\"c-42\"") && m.contains("\"afAttrStatus\":\"NON-ORGANIC\"")));
        // Firebase ends up with two appsFlyerAttribution events here, and the first carries
        // mmp=appsflyer.
        until(() -> firebaseGot("appsFlyerAttribution {").size() == 2, 5000);
        assertTrue(firebaseGot("appsFlyerAttribution {").get(0).contains("mmp=appsflyer"));
    }

    private String privacyAnswer;

    /**
     * A local server: the privacy consent request gets privacyAnswer, others each answer in turn
     * (the last one again, none: "{}"); keeps each request as its uri and body.
     */
    private List<String> attributionServer(String... answers) throws Exception {
        // The server thread adds and the test thread reads, hence the copy-on-write list.
        List<String> requests = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context takes every path the plugins request.
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(body.isEmpty() ? uri : uri + " " + body);
            // The request is added before the answer is chosen, so the count includes privacy
            // requests. With two answers, requests 1, 2 and 3 get answers[0], answers[1] and
            // answers[1]; with no answers, non-privacy requests get "{}".
            byte[] answer = (uri.contains("/remote-config/") ? privacyAnswer
                    : answers.length == 0 ? "{}" : answers[Math.min(requests.size(), answers.length) - 1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return requests;
    }

    /** With privacy settings whose server answers the consent request with answer; the requests "uri body". */
    private List<String> setupWithPrivacy(String global, String answer) throws Exception {
        // Set before the server starts, since its handler reads this field.
        privacyAnswer = answer;
        List<String> requests = attributionServer();
        // global is replaced whole by the given JSON, so callers must repeat workWithHttps;
        // serverDomain points privacy settings at the local server.
        setup(configuration("{\"appsFlyerKey\":\"devkey123\"}", "{}").put("global", new JSONObject(global))
                .put("privacySettings", new JSONObject().put("serverDomain", "http://127.0.0.1:" + server.getAddress().getPort())));
        return requests;
    }

    @Test
    public void withPrivacyTheStartWaitsForAKnownAgeThenStartsOnceItIsSet() throws Exception {
        setupWithPrivacy("{\"workWithHttps\":false,\"audienceMode\":\"MIXED\"}", "{\"jurisdiction\":\"GDPR\"}");
        TTPPrivacySettings privacy = (TTPPrivacySettings) game.manager.getPrivacySettings();
        // consent from Unity before the age is known
        privacy.setConsent(ConsentType.PA);
        game.controller.start().resume();
        // Consent alone is not enough while the age is unknown.
        verify(sdk, never()).start(any(), any(), any(AppsFlyerRequestListener.class));

        privacy.setAge(30);
        // the age listener starts it (the consent process the age lets run may start it again before the SDK answers)
        verify(sdk, atLeastOnce()).start(any(), eq("devkey123"), any(AppsFlyerRequestListener.class));
    }

    @Test
    public void withPrivacyTheStartWaitsForConsentAndTheIdReachesBillingPrivacyAndFirebase() throws Exception {
        List<String> requests = setupWithPrivacy("{\"workWithHttps\":false}", "{\"jurisdiction\":\"GDPR\"}");
        TTPPrivacySettings privacy = (TTPPrivacySettings) game.manager.getPrivacySettings();
        // Read before the start, so the same id is then expected in Firebase, billing and the
        // forget request.
        String id = af.getAppsflyerId();
        game.controller.start().resume();
        // the server answered: the consent form is up, consent still unknown
        until(privacy.consentManager.consentFormHolder.webView::isDisplayed, 5000);
        verify(sdk, never()).start(any(), any(), any(AppsFlyerRequestListener.class));

        privacy.setConsent(ConsentType.PA);
        // After consent the SDK starts exactly once with the dev key.
        verify(sdk).start(any(), eq("devkey123"), any(AppsFlyerRequestListener.class));
        // The id reaches Firebase as the appsflyerId user property.
        until(() -> id.equals(firebase.getUserProperties().get("appsflyerId")), 5000);
        // Purchase validation params name the MMP and carry the AppsFlyer id.
        JSONObject params = new JSONObject(game.manager.getBilling().getPurchaseValidationParams());
        assertEquals("Appsflyer", params.getString("mmp"));
        assertEquals(id, params.getString("appsflyerUserId"));
        privacy.forgetUser();
        // Forgetting the user sends /consent/user/forget with the id in its body.
        until(() -> requests.stream().anyMatch(r -> r.contains("/consent/user/forget") && r.contains("\"appsflyerId\":\"" + id + "\"")), 5000);
    }

    private String attributionConfig(String thresholds) {
        // The domain is host:port with no scheme; the thresholds array is passed through as given.
        return "{\"attributionDomain\":\"127.0.0.1:" + server.getAddress().getPort()
                + "\",\"attributionRetryThresholds\":" + thresholds + "}";
    }

    @Test
    public void anOrganicInstallIsResolvedByTheAttributionServer() throws Exception {
        List<String> requests = attributionServer("{\"found\":false,\"statusMessage\":\"pending\"}",
                "{\"found\":true,\"attributionEvent\":{\"media_source\":\"tiktok\",\"campaign\":\"autumn\",\"af_c_id\":\"c-7\"}}");
        setup(attributionConfig("[0,0,0]"));
        // An organic conversion leads to a lookup on the attribution server.
        af.onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));

        until(() -> unityAttributions().size() == 1, 5000);
        // The server's af_c_id, media_source and campaign reach Unity as campaignId, mediaSource
        // and campaignName.
        assertEquals(new JSONObject("{\"campaignId\":\"c-7\",\"mediaSource\":\"tiktok\",\"campaignName\":\"autumn\"}").toString(),
                new JSONObject(unityAttributions().get(0)).toString());
        // Two requests: the first answer says not found, the second one is found.
        assertEquals(2, requests.size());
        assertEquals("/attribution/gp/" + game.activity.getPackageName() + "?mmp_id=" + af.getAppsflyerId(), requests.get(0));
    }

    @Test
    public void milestoneEventsCrossTheirThresholdsOnce() throws Exception {
        setup("{\"cpe_configs\":{\"level\":{\"thresholds\":[5,10],\"windows\":[\"d7\",\"ltv\"]},"
                + "\"arpu\":{\"thresholds\":[100],\"windows\":[\"ltv\"]},\"rvWatched\":{\"thresholds\":[3],\"windows\":[\"d1\"]},"
                + "\"interWatched\":{\"thresholds\":[2],\"windows\":[\"ltv\"]},\"interRvWatched\":{\"thresholds\":[4],\"windows\":[\"ltv\"]}}}");
        CpeEventManager cpe = (CpeEventManager) game.manager.getService(CpeEventManager.class);

        game.manager.setMissionCompletedId("7");
        // Mission 7 crosses threshold 5, not 10, and yields one event for each window, d7 and ltv.
        assertEquals(Arrays.asList("reached_level_5_d7", "reached_level_5_ltv"), pendingNames());
        game.manager.setMissionCompletedId("12");
        // 99 stays below the arpu threshold of 100, and 150 crosses it.
        cpe.setArpu(99);
        cpe.setArpu(150);
        cpe.setRvWatchedCount(3);
        cpe.setInterWatchedCount(2);
        cpe.setInterRvWatchedCount(4);
        // Repeating mission 12 adds nothing; each milestone is queued once.
        game.manager.setMissionCompletedId("12");
        assertEquals(Arrays.asList("reached_level_5_d7", "reached_level_5_ltv", "reached_level_10_d7", "reached_level_10_ltv",
                "cumulative_arpu_100_ltv", "RV_watched_3_d1", "Inter_watched_2_ltv", "Inter_RV_watched_4_ltv"), pendingNames());
        // Local storage keeps a true flag under the milestone's event name.
        assertTrue(((TTPLocalStorage) game.manager.getService(TTPLocalStorage.class)).getBoolean("cumulative_arpu_100_ltv", false));
        // the analytics copy (Firebase), once each
        until(() -> firebaseGot("Inter_RV_watched_4_ltv {").size() == 1, 5000);
        assertEquals(1, firebaseGot("reached_level_10_ltv {").size());
        assertEquals(1, firebaseGot("cumulative_arpu_100_ltv {").size());
    }

    @Test
    public void purchasesAdViewsAndAdRevenueGoToAppsFlyer() throws Exception {
        setup("{}");
        af.reportPurchase(1.99f, "USD", "gems");
        // Zero revenue and an empty currency are not sent, hence times(1) below.
        af.reportPurchase(0f, "USD");
        af.reportPurchase(2f, "");
        // Idling runs sends posted to the main thread before verify.
        shadowOf(Looper.getMainLooper()).idle();
        // The map holds exactly three entries, with revenue as Float 1.99f.
        verify(sdk).logEvent(any(), eq("af_purchase"), argThat(m -> m.size() == 3 && m.get("af_revenue").equals(1.99f)
                && "USD".equals(m.get("af_currency")) && "gems".equals(m.get("af_content_id"))));
        verify(sdk, times(1)).logEvent(any(), eq("af_purchase"), anyMap());

        af.reportAdView(TTPMediationType.MAX, "REWARDED", "applovin", ilrd(0.02f));
        // An ad view with no ILRD data is not sent.
        af.reportAdView(TTPMediationType.MAX, "REWARDED", "applovin", null);
        verify(sdk, times(1)).logEvent(any(), eq("af_ad_view"), argThat(m -> m.get("af_revenue").equals(0.02f)
                && "USD".equals(m.get("af_currency")) && "REWARDED".equals(m.get("af_adrev_ad_type"))));

        game.manager.getAnalytics().accumulateRevenue(0.05f);
        // Ad revenue waits in the queue because tracking has not started.
        assertEquals(Collections.singletonList("af_user_ad_revenue"), pendingNames());
        assertEquals(0.05f, ((Number) af.pendingEvents.get(0).second.get("af_revenue")).floatValue(), 0f);
    }

    private static TTPILRDData ilrd(float revenue) {
        return new TTPILRDData() {
            public float getRevenue() { return revenue; }
            public String getCurrency() { return "USD"; }
            public int getPrecision() { return 0; }
            public String getAdUnitID() { return "unit"; }
            public String getCreativeIdentifier() { return "creative"; }
        };
    }

    // ---- rules ----

    @Test
    public void aStopSplitsThePendingEventsIntoBatchesThatFitOneWorkData() throws Exception {
        setup("{}");
        // Four events of about 3000 characters each, then one of about 12000.
        char[] filler = new char[3000];
        Arrays.fill(filler, 'x');
        for (int i = 1; i <= 4; i++) {
            af.logEvent("e" + i, new JSONObject().put("p", new String(filler)));
        }
        af.logEvent("huge", new JSONObject().put("p", new String(filler) + new String(filler) + new String(filler) + new String(filler)));

        // The whole lifecycle runs in one chain, so the queue reaches the worker at the stop.
        game.controller.start().resume().pause().stop();
        until(this::workDone, 15000);
        // WorkManager's Data holds at most 10240 bytes serialized, so the four events take two
        // work items.
        assertEquals(2, work().size());
        for (int i = 1; i <= 4; i++) {
            verify(sdk).logEvent(any(), eq("e" + i), anyMap(), any(PendingEventRequestListener.class));
        }
        // The 12000-character event never reaches the SDK.
        verify(sdk, never()).logEvent(any(), eq("huge"), any(), any(AppsFlyerRequestListener.class));
    }

    @Test
    public void eventsHandedToTheWorkerAtAStopAreNotSentAgainByTheNextFlush() throws Exception {
        setup("{}");
        af.logEvent("levelUp", new JSONObject());
        game.controller.start().resume();
        until(() -> af.trackingStarted, 2000);
        game.controller.pause().stop();
        until(this::workDone, 15000);
        // what the flush timer runs once the game is back
        af.sendPendingEvents();
        // The flush after the worker ran sends nothing more, so levelUp was sent exactly once.
        assertEquals(1, sdkCalls("levelUp"));
    }

    @Test
    public void withoutADevKeyNothingStartsAndAdViewsCanBeSwitchedOff() throws Exception {
        // a game that ships no appsFlyer section
        setup(null, "{\"sendAfAdView\":false}");
        game.controller.start().resume();
        af.logEvent("tutorialDone", new JSONObject());
        af.reportAdView(TTPMediationType.ADMOB, "INTERSTITIAL", "admob", ilrd(0.01f));

        verify(sdk, never()).init(any(), any(), any());
        verify(sdk, never()).start(any(), any(), any(AppsFlyerRequestListener.class));
        // The SDK's three-argument logEvent was never called, for events or ad views.
        verify(sdk, never()).logEvent(any(), any(), any());
        assertFalse(af.trackingStarted);
        // With nothing started, the event stays queued.
        assertEquals(Collections.singletonList("tutorialDone"), pendingNames());
    }

    @Test
    public void theServerIsAskedOnlyWithinItsRetriesAndTheFirstDay() throws Exception {
        List<String> requests = attributionServer("{\"found\":false}");
        setup(attributionConfig("[0,0,0]"));
        // An empty media source starts lookups on the attribution server.
        af.reportAttributionEvent(Collections.singletonMap("media_source", ""));
        until(() -> requests.size() == 2 && firebaseGot("serverAttributionNotFound {").size() == 1, 5000);
        // The pause gives any further retry time to show; the count must stay at 2.
        Thread.sleep(300);
        assertEquals(2, requests.size());
        assertTrue(unityAttributions().isEmpty());

        ((TTPGameTimeManager) game.manager.getService(TTPGameTimeManager.class)).setInstallTimeOffsetByDays(2);
        // With the install two days back, even a new report sends no request.
        af.reportAttributionEvent(Collections.singletonMap("media_source", "facebook_ads"));
        Thread.sleep(300);
        assertEquals(2, requests.size());
        assertTrue(unityAttributions().isEmpty());
    }

    @Test
    public void milestoneWindowsCountDaysSinceInstall() throws Exception {
        // The thresholds include the non-number "x", and the windows mix case and include "?".
        setup("{\"cpe_configs\":{\"level\":{\"thresholds\":[5,\"x\"],\"windows\":[\"d7\",\"D30\",\"Ltv\",\"?\"]}}}");
        ((TTPGameTimeManager) game.manager.getService(TTPGameTimeManager.class)).setInstallTimeOffsetByDays(10);
        game.manager.setMissionCompletedId("5");
        // Ten days after install, level 5 yields only reached_level_5_d30. The window name is
        // lower-cased, the d7 window has passed, and neither "Ltv", "?" nor "x" adds an event.
        assertEquals(Collections.singletonList("reached_level_5_d30"), pendingNames());
    }
}
