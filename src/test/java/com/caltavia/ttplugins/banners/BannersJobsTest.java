/*
 * Drives the banners feature end to end through a Robolectric game harness. Each test sets up a
 * game with a banners section, starts it, and checks two things: the messages the game side
 * received and the views placed in the activity. Loading and reporting run on background threads
 * that post back to the main looper, so the helpers keep draining that looper until a condition
 * holds. Local HttpServer instances answer the privacy, house-ads and impression requests, and an
 * @After method stops the server held in the shared field after each test. Remote configuration
 * values reach the game through a temporary file named by a system property, and are emptied again
 * afterwards.
 */
package com.caltavia.ttplugins.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.privacysettings.TTPPrivacySettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Each job of the banners part, from setup. */
@RunWith(RobolectricTestRunner.class)
public class BannersJobsTest {

    private HttpServer server;
    /**
     * Paths the house-ads server saw. The list is synchronized because the server's handler
     * threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges, so the port is released
        // before the next test.
        if (server != null) server.stop(0);
    }

    static void idle() {
        // Runs the tasks queued on Robolectric's paused main looper, which is how callbacks posted
        // from other threads reach the test thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; background threads post to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 5000 ms of wall time; when it passes, the error lists every message
        // received so far to show what did arrive.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; Unity received " + TestGame.messages());
            // The short sleep lets background threads make progress before the looper is drained
            // again.
            Thread.sleep(10);
        }
    }

    /**
     * Collects, in arrival order, the argument text of every message sent to the given method.
     */
    static List<String> received(String method) {
        List<String> found = new ArrayList<>();
        for (String message : TestGame.messages()) {
            int at = message.indexOf("." + method + "(");
            // The start index skips the dot, the method name and the opening parenthesis (hence
            // +2), and the end drops the closing parenthesis; for example, method "Foo" in
            // "A.Foo(7)" is found at 1, giving substring(6, 7), which is "7".
            if (at >= 0) found.add(message.substring(at + method.length() + 2, message.length() - 1));
        }
        return found;
    }

    static String last(List<String> messages) {
        // Returns null for an empty list, so callers that compare with equals simply see no match
        // yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The game with a banners section (and the other sections given), started and visible. */
    static TestGame start(JSONObject banners, JSONObject configuration) throws Exception {
        // An empty additionalConfig is always added to the configuration passed in, so tests only
        // pass the sections they care about.
        TestGame game = new TestGame().setup(configuration.put("additionalConfig", new JSONObject()).put("banners", banners));
        // The controller is taken through start, resume and visible in that order so the activity
        // is in the foreground before any show.
        game.controller.start().resume().visible();
        return game;
    }

    static void awaitHeight(String height) throws InterruptedException {
        // Only the latest status report counts, and it must carry exactly this height; for
        // example, "50" matches {"adHeight":50}.
        await(() -> ("{\"adHeight\":" + height + "}").equals(last(received("OnBannersStatusChange"))));
    }

    @Test
    public void showAttachesTheBannerAndReportsItsHeightAndIlrdHideReportsZero() throws Exception {
        TestGame game = start(new JSONObject().put("bannersAdMobKey", "banner-unit"), new JSONObject());
        Banners banners = game.manager.getBanners();
        // show returns true here because nothing is pausing or disabling the banners.
        assertTrue(banners.show());
        awaitHeight("50");
        assertEquals(50, banners.getAdHeight());
        await(() -> !received("OnBannersILRD").isEmpty());
        JSONObject ilrd = new JSONObject(last(received("OnBannersILRD")));
        assertEquals("banner-unit", ilrd.getString("adUnitID"));
        assertEquals(0.0005, ilrd.getDouble("revenue"), 1e-7);

        // The casts reach into the implementation so the test can check the view tree and the
        // chosen provider.
        TTPBanners impl = (TTPBanners) banners;
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        // The banner container is attached directly to the activity's content view.
        assertSame(content, impl.container.getParent());
        assertEquals(1, impl.bannerLayout.getChildCount());
        assertEquals(BannersManager.TYPE_ADMOB, impl.manager.providerType);

        assertTrue(banners.hide());
        awaitHeight("0");
        assertEquals(0, banners.getAdHeight());
        // The view is removed asynchronously, so the test waits for the removal separately, after
        // the zero-height report.
        await(() -> impl.bannerLayout.getChildCount() == 0);
    }

    @Test
    public void theBannerIsRequestedAgainEveryAdDisplayTime() throws Exception {
        // With adDisplayTime set to 1, at least three ILRD reports must arrive before await's 5000
        // ms deadline.
        TestGame game = start(new JSONObject().put("bannersAdMobKey", "banner-unit").put("adDisplayTime", 1), new JSONObject());
        assertTrue(game.manager.getBanners().show());
        // Each load while shown is one impression with its ILRD.
        await(() -> received("OnBannersILRD").size() >= 3);
        game.manager.getBanners().hide();
    }

    /** Points the Remote Config stand-in's server at a file with these values; null empties what it holds. */
    static void remoteValues(JSONObject values) throws Exception {
        // deleteOnExit removes the temporary file when the JVM exits.
        File file = File.createTempFile("remoteconfig", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), (values == null ? "{}" : values.toString()).getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, file.getAbsolutePath());
        // For null, the empty object is fetched and activated at once so earlier values don't
        // carry into later tests; the property is then cleared.
        if (values == null) {
            FirebaseRemoteConfig.getInstance().fetch();
            FirebaseRemoteConfig.getInstance().activate();
            System.clearProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
        }
    }

    /** A game whose remote config (through the remote config module) carries these ad parameters. */
    static TTPBanners withRemoteAdsConfig(JSONObject parameters) throws Exception {
        // The ad parameters are nested under clikConfigAds.parameters.
        remoteValues(new JSONObject().put("clikConfigAds", new JSONObject().put("parameters", parameters)));
        TTPBanners banners = (TTPBanners) start(new JSONObject().put("bannersAdMobKey", "banner-unit"),
                new JSONObject().put("analytics", new JSONObject())).manager.getBanners();
        // Returns only once the state machine records REMOTE_CONFIG as a disable source, so
        // callers see the banners already disabled.
        await(() -> banners.stateMachine.disableSources.contains("REMOTE_CONFIG"));
        return banners;
    }

    @Test
    public void consentNoAdsRemoteConfigPopupsAndBackgroundDisableTheBanners() throws Exception {
        // The privacy server answers GDPR: the consent form is shown and pauses the banners.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path containing "/remote-config/" gets a GDPR jurisdiction; every other path gets
            // an empty JSON object.
            byte[] body = (exchange.getRequestURI().getPath().contains("/remote-config/") ? "{\"jurisdiction\":\"GDPR\"}" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the encoded body, and it must be set before the
            // body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The privacy server domain points at the local server. The rewardedAds section gives the
        // test a popup it can open later.
        TestGame game = start(new JSONObject().put("bannersAdMobKey", "banner-unit"), new JSONObject()
                .put("privacySettings", new JSONObject().put("serverDomain", "http://127.0.0.1:" + server.getAddress().getPort()))
                .put("rewardedAds", new JSONObject().put("rewardedAdsAdMobKey", "rv-unit")));
        Banners banners = game.manager.getBanners();
        TTPBanners impl = (TTPBanners) banners;
        // While the consent form is up (and until the providers have started: their CONSENT source), a show waits.
        TTPFormWebView form = ((TTPPrivacySettings) game.manager.getPrivacySettings()).consentManager.consentFormHolder.webView;
        // the form pauses the popups on the consent thread before Unity hears the form type
        await(() -> form.isDisplayed() && impl.manager.initialized && TestGame.received("OnRemoteConsentModeReady"));
        // The show is refused, yet the state becomes PAUSED_SHOWN, so the show intent is kept for
        // when the hold lifts.
        assertFalse(banners.show());
        assertEquals(TTPBanners.BannersStateMachine.State.PAUSED_SHOWN, impl.stateMachine.state);
        WebView page = form.getWebView();
        // Simulates the form page navigating to the custom-scheme URL with URL-encoded JSON
        // actions: set the consent, then close.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://action?response=" + URLEncoder.encode(
                "{\"actions\":[{\"type\":\"setConsent\",\"consentType\":\"PA\"},{\"type\":\"close\"}]}", "UTF-8"));
        // Shown once it is answered, with the banner's height.
        awaitHeight("50");
        // Exactly one report has been sent so far, so no zero-height report came before the first
        // show.
        assertEquals(Collections.singletonList("{\"adHeight\":50}"), received("OnBannersStatusChange"));
        assertEquals(50, banners.getAdHeight());
        assertEquals(1, impl.bannerLayout.getChildCount());

        // The app in background.
        game.controller.pause();
        // The second report is already counted as soon as pause returns; the await then checks
        // that it carries height 0.
        assertEquals(2, received("OnBannersStatusChange").size());
        awaitHeight("0");
        game.controller.resume();
        awaitHeight("50");

        // A popup (a rewarded ad) pauses the banners; its close brings them back.
        assertTrue(game.manager.getRewardedAds().show("default"));
        awaitHeight("0");
        // The back press closes the rewarded ad, which lifts the popup pause.
        game.manager.onBackPressed();
        awaitHeight("50");

        // No-ads purchased hides; when it is lifted, the banners show again.
        game.manager.getBilling().setNoAdsItemPurchased(true);
        awaitHeight("0");
        // While no-ads is purchased, show is refused.
        assertFalse(banners.show());
        game.manager.getBilling().setNoAdsItemPurchased(false);
        assertTrue(banners.show());
        awaitHeight("50");

        // Remote config: bannersAdMobKey "disable" (and disableAds) disable for good.
        try {
            // Each call to withRemoteAdsConfig starts a new game with its own banners.
            TTPBanners disabled = withRemoteAdsConfig(new JSONObject().put("bannersAdMobKey", "disable"));
            assertFalse(disabled.show());
            // The provider itself refuses too, not only the state machine.
            assertFalse(disabled.manager.admobProvider.canShow());
            assertFalse(withRemoteAdsConfig(new JSONObject().put("disableAds", true)).show());
        } finally {
            remoteValues(null);
        }
    }

    @Test
    public void houseAdsShowWhenNoBannerLoadsAndTheServerUpdatesThemForTheNextDisplay() throws Exception {
        // Port 0 lets the system pick a free port, which is read back before the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String address = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The house-ads list path gets a one-app JSON list whose thumbnail and impression URLs
            // point back at this server; any other path, such as the thumbnail, gets a short byte
            // body.
            byte[] body = path.startsWith("/houseads/google/")
                    ? ("{\"timeToDisplay\":20,\"apps\":[{\"bundleId\":\"com.example.served\",\"thumbnail\":\"http://" + address
                    + "/img/served.png\",\"appUrl\":\"https://play.google.com/store/apps/details?id=com.example.served\","
                    + "\"applicationId\":\"com.example.served\",\"applicationName\":\"Served game\",\"impressionUrl\":\"http://"
                    + address + "/impression\"}]}").getBytes(StandardCharsets.UTF_8)
                    : new byte[]{1, 2, 3};
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // Only setup runs here, not start, so the page can be prepared before the session begins.
        // The empty banner key leaves house ads as the only filler, and workWithHttps false lets
        // the plain host address be used.
        TestGame game = new TestGame().setup(new JSONObject().put("additionalConfig", new JSONObject())
                .put("global", new JSONObject().put("workWithHttps", false).put("geoLocationServer", "127.0.0.1:9"))
                .put("banners", new JSONObject().put("bannersAdMobKey", "").put("houseAdsServerDomain", address)));
        TTPBanners banners = (TTPBanners) game.manager.getBanners();
        // The page is unzipped from the game's asset.
        await(() -> banners.manager.houseAdsProvider.loaded);
        File folder = new File(game.activity.getCacheDir(), "ttp/houseads");
        assertTrue(new File(folder, "index.html").exists());

        // The new session downloads the list and its thumbnails.
        game.controller.start().resume().visible();
        // The new session writes the downloaded list as houseAds_new.json.
        await(() -> new File(folder, "houseAds_new.json").exists());
        assertTrue(new File(folder, "served.png").exists());

        assertTrue(banners.show());
        awaitHeight("50");
        assertEquals(BannersManager.TYPE_HOUSE_ADS, banners.manager.providerType);
        WebView page = banners.manager.houseAdsProvider.webView;
        assertSame(page, banners.bannerLayout.getChildAt(0));
        // The page is loaded from the cache folder with height=50 and width=320 in its query.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file://" + folder.getAbsolutePath() + "/index.html?height=50&width=320"));
        // The downloaded list is the one this display uses.
        String config = new String(Files.readAllBytes(new File(folder, "houseAds.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("com.example.served") && config.contains("\"timeToDisplay\":20"));
        // Once displayed, the new list has replaced houseAds.json and the _new file is gone.
        assertFalse(new File(folder, "houseAds_new.json").exists());

        // A link with view= counts the impression at its impressionUrl; one without opens the store.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://view?id=com.example.served&view=1&impressionUrl="
                + URLEncoder.encode("http://" + address + "/impression", "UTF-8")));
        await(() -> requests.contains("/impression"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://open?id=com.example.served&link="
                + URLEncoder.encode("https://play.google.com/store/apps/details?id=com.example.served", "UTF-8")));
        // The open link starts an activity whose data is the link itself.
        Intent store = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.served", store.getDataString());
    }

    /** A game with no banner key whose house-ads banner is shown. */
    static TTPBanners houseAdsShown() throws Exception {
        // No banner key is given, so house ads are the only candidate.
        TestGame game = start(new JSONObject().put("bannersAdMobKey", "").put("houseAdsServerDomain", "127.0.0.1:9"),
                new JSONObject().put("global", new JSONObject().put("workWithHttps", false).put("geoLocationServer", "127.0.0.1:9")));
        TTPBanners banners = (TTPBanners) game.manager.getBanners();
        await(() -> banners.manager.houseAdsProvider.loaded);
        assertTrue(banners.show());
        // Waits until the house-ads web view is both the manager's current view and the layout's
        // only child.
        await(() -> banners.bannerLayout.getChildCount() == 1 && banners.manager.currentView == banners.manager.houseAdsProvider.webView);
        return banners;
    }

    /** The house-ads page's client hears that the page itself, or an image in it, failed to load. */
    static void failToLoad(WebView page, boolean mainFrame) {
        // onReceivedError is called directly with a hand-built request and error, so no real load
        // has to fail.
        shadowOf(page).getWebViewClient().onReceivedError(page, new WebResourceRequest() {
            // A main-frame failure uses the page's URL; otherwise it uses an image URL.
            public Uri getUrl() { return Uri.parse(mainFrame ? "file:///houseads/index.html" : "file:///houseads/icon.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
    }

    @Test
    public void anImageThatFailsInTheHouseAdsPageLeavesTheBannerShown() throws Exception {
        TTPBanners banners = houseAdsShown();
        failToLoad(banners.manager.houseAdsProvider.webView, false);
        // Blocks until an empty task on the manager's executor has run, giving the error handling
        // time to act before the checks.
        banners.manager.executor.submit(() -> { }).get();
        assertTrue(banners.manager.houseAdsProvider.loaded);
        assertEquals(BannersManager.TYPE_HOUSE_ADS, banners.manager.providerType);
    }

    @Test
    public void aHouseAdsPageThatFailsLeavesTheLayoutToTheBannerThatLoadsNext() throws Exception {
        TTPBanners banners = houseAdsShown();
        failToLoad(banners.manager.houseAdsProvider.webView, true);
        // A failed main frame clears the provider type to TYPE_NONE.
        await(() -> banners.manager.providerType == BannersManager.TYPE_NONE);
        // The banner key comes later, with the remote configuration.
        banners.onRemoteConfigReady(new JSONObject().put("bannersAdMobKey", "banner-unit"));
        await(() -> banners.manager.currentView == banners.bannersAdProvider.getAdView());
        // The failed page's view has left the layout; only the ad view remains.
        assertEquals(1, banners.bannerLayout.getChildCount());
    }
}
