/*
 * Tests the native campaign flow against a PromoServer that serves campaign JSON, video zips, and
 * tracking and impression URLs. Each test builds the content entries with the video helper, which
 * also registers the zip it points to, and passes them through the configuration helper. The tests
 * follow a video from download into the cache, through readiness, show, click and hide to the
 * counters in local storage, and finally to hiding after a no-ads purchase. They also cover the
 * session and display-frequency limits, switching to the next video, reuse of the cache on a later
 * run, and a bad entry that must not block the rest.
 */
package com.caltavia.ttplugins.nativecampaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.NativeCampaign;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.promotion.PromoServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class NativeCampaignTest {

    /**
     * Created fresh before each test and closed after it, so request counts and bodies never carry
     * over between tests.
     */
    private PromoServer server;

    @Before
    public void startServer() throws Exception {
        server = new PromoServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** A served video zip holding <id>.mp4, and its content entry. */
    private JSONObject video(String id, int priority) throws Exception {
        String content = "video " + id;
        server.bodies.put("/" + id + ".zip", PromoServer.zip(id + ".mp4", content));
        CRC32 crc = new CRC32();
        crc.update(content.getBytes(StandardCharsets.UTF_8));
        String base = "http://" + server.address();
        // Plain http with the server's host and port, matching workWithHttps false in the
        // configuration.
        return new JSONObject().put("videoId", id).put("videoUrl", base + "/" + id + ".zip").put("videoFileName", id + ".mp4")
                .put("videoCRC32", crc.getValue()).put("bundleId", "com.other." + id).put("priority", priority)
                .put("trackingUrl", base + "/track/com.other." + id).put("impressionUrl", base + "/imp/" + id);
    }

    /**
     * Sets the serverDomain on the given campaign object itself before adding it, so callers may
     * pass the same object twice.
     */
    private JSONObject configuration(JSONObject nativeCampaign) throws Exception {
        return new JSONObject().put("global", new JSONObject().put("workWithHttps", false)).put("additionalConfig", new JSONObject())
                .put("nativeCampaign", nativeCampaign.put("serverDomain", server.address()));
    }

    private static String path(String properties) throws Exception {
        // A null properties string maps to null, so a caller can assert that nothing is ready
        // without parsing.
        return properties == null ? null : new JSONObject(properties).getString("path");
    }

    @Test
    public void campaignFromTheServerIsDownloadedShownClickedHiddenAndHiddenForNoAds() throws Exception {
        TestGame game = new TestGame();
        // The campaign here comes from the server path built from the store and package, not from
        // a content entry in the configuration.
        server.put("/native-campaign/google/" + game.activity.getPackageName(),
                new JSONObject().put("content", new JSONArray().put(video("v1", 1))).toString());
        game.setup(configuration(new JSONObject().put("hideBanners", true)).put("analytics", new JSONObject("{\"deltaDna\":{}}")));
        NativeCampaign campaign = game.manager.getNativeCampaign();
        // Nothing is ready before start and resume, so this call counts as a show request that is
        // answered later.
        assertNull(campaign.getProperties("menu"));

        game.controller.start().resume();
        // the show requested before it was ready is answered right after the ready message
        PromoServer.await("ready", () -> TestGame.received("OnNativeCampaignReady") && TestGame.received("OnNativeCampaignRequestShow"));
        assertTrue(campaign.isReady("menu"));
        JSONObject properties = new JSONObject(campaign.getProperties("menu"));
        File file = new File(game.activity.getCacheDir(), "ttp/nativeCampaign/v1/v1.mp4");
        assertEquals("v1", properties.getString("videoId"));
        assertEquals(file.getAbsolutePath(), properties.getString("path"));
        // localFile is false because the video was downloaded, not bundled with the app.
        assertFalse(properties.getBoolean("localFile"));
        // removed by the download thread after it reported the video
        PromoServer.await("the zip removed", () -> !new File(file.getParentFile(), "v1.zip").exists());

        TTPLocalStorage storage = (TTPLocalStorage) game.manager.getService(TTPLocalStorage.class);
        // One display raises display_v1 to 1 and sets lastSeen_v1 to a positive time.
        campaign.onShown("menu", "v1");
        assertEquals(1, storage.getLong("display_v1", 0));
        assertTrue(storage.getLong("lastSeen_v1", 0) > 0);
        assertTrue(TestGame.received("OnPopupShown"));
        // An impression is expected only when the AppsFlyer service is registered.
        if (game.manager.getService(AppsFlyer.class) != null) {
            PromoServer.await("impression", () -> server.count("/imp/v1?") == 1);
        }
        campaign.onClicked("menu");
        assertEquals(1, storage.getLong("click_v1", 0));
        Intent opened = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().contains("com.other.v1"));
        assertTrue(PromoServer.deltaDna("uiInteraction", "\"UIAction\":\"Click\",\"UILocation\":\"menu\""));
        campaign.onHidden("menu");
        assertTrue(TestGame.received("OnPopupClosed"));
        assertTrue(PromoServer.deltaDna("uiInteraction", "\"UIAction\":\"Close\",\"UILocation\":\"menu\""));
        // Hidden: the video may be shown again.
        assertNotNull(campaign.getProperties("menu"));
        campaign.onShown("menu", "v1");
        assertEquals(2, storage.getLong("display_v1", 0));

        ((TTPNoAdsItemPurchased) campaign).noAdsPurchased(true);
        assertTrue(TestGame.received("OnNativeCampaignRequestHide"));
        assertFalse(campaign.isReady("menu"));
    }

    @Test
    public void firstDisplayAtSessionHoldsAndTheNextRunFindsTheCheckedVideoInTheCache() throws Exception {
        // With firstDisplayAtSession at 2, the first run downloads the video but never becomes
        // ready.
        JSONObject nativeCampaign = new JSONObject().put("firstDisplayAtSession", 2).put("content", new JSONArray().put(video("v1", 1)));
        TestGame game = new TestGame().setup(configuration(nativeCampaign));
        game.controller.start().resume();
        File file = new File(game.activity.getCacheDir(), "ttp/nativeCampaign/v1/v1.mp4");
        PromoServer.await("downloaded", file::exists);
        assertNull(game.manager.getNativeCampaign().getProperties("menu"));
        assertFalse(TestGame.received("OnNativeCampaignReady"));

        TestGame next = new TestGame().setup(configuration(nativeCampaign));
        next.controller.start().resume();
        // the first game hears this run's start too, so this run's own campaign is what is awaited
        PromoServer.await("ready", () -> next.manager.getNativeCampaign().isReady("menu"));
        assertEquals(2, next.manager.getSessionMgr().getSessionNumber());
        assertEquals(file.getAbsolutePath(), path(next.manager.getNativeCampaign().getProperties("menu")));
        // One request for the zip across both runs shows that the second run used the checked
        // cached file.
        assertEquals(1, server.count("/v1.zip"));
    }

    @Test
    public void showEveryXDisplaysHoldsAndAVideoShownItsCountGivesWayToTheNext() throws Exception {
        // With showEveryXDisplays at 2, successive property requests give v1, then null, then v1.
        // A display count of 1 on v1 makes it give way to v2 after one show.
        JSONObject nativeCampaign = new JSONObject().put("showEveryXDisplays", 2).put("content", new JSONArray()
                .put(video("v1", 1).put("switchVideo", new JSONObject().put("condition", "display").put("count", 1)))
                .put(video("v2", 2)));
        TestGame game = new TestGame().setup(configuration(nativeCampaign));
        NativeCampaign campaign = game.manager.getNativeCampaign();
        game.controller.start().resume();
        PromoServer.await("ready", () -> TestGame.received("OnNativeCampaignReady"));
        assertTrue(path(campaign.getProperties("menu")).endsWith("/v1.mp4"));
        assertNull(campaign.getProperties("menu"));
        assertTrue(path(campaign.getProperties("menu")).endsWith("/v1.mp4"));

        campaign.onShown("menu", "v1");
        campaign.onHidden("menu");
        PromoServer.await("second video", () -> new File(game.activity.getCacheDir(), "ttp/nativeCampaign/v2/v2.mp4").exists());
        // The request right after the switch falls in the skipped slot of the alternation, so it
        // returns null.
        assertNull(campaign.getProperties("menu"));
        PromoServer.await("second video chosen", () -> {
            try {
                return path(campaign.getProperties("menu")).endsWith("/v2.mp4");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aShowRequestedBeforeReadyIsAnsweredOnceNotOnEachLaterReadiness() throws Exception {
        TestGame game = new TestGame().setup(configuration(new JSONObject().put("content", new JSONArray().put(video("v1", 1)))));
        NativeCampaignImpl campaign = (NativeCampaignImpl) game.manager.getNativeCampaign();
        assertNull(campaign.getProperties("menu"));
        game.controller.start().resume();
        PromoServer.await("request show", () -> TestGame.received("OnNativeCampaignRequestShow"));
        long requests = TestGame.messages().stream().filter(m -> m.contains(".OnNativeCampaignRequestShow(")).count();
        // the manager reports the campaign ready again, with no show requested since
        campaign.onVideoMgrReady(true);
        assertEquals(requests, TestGame.messages().stream().filter(m -> m.contains(".OnNativeCampaignRequestShow(")).count());
    }

    @Test
    public void aVideoWithNoUrlAndNoAssetDoesNotStopTheNextOneLoading() throws Exception {
        // Has no videoUrl and a higher priority than v1, so it is tried first and must fail
        // without blocking v1.
        JSONObject noUrl = new JSONObject().put("videoId", "v0").put("videoFileName", "v0.mp4").put("bundleId", "com.other.v0").put("priority", 2);
        TestGame game = new TestGame().setup(configuration(new JSONObject().put("content", new JSONArray().put(noUrl).put(video("v1", 1)))));
        game.controller.start().resume();
        PromoServer.await("ready", () -> game.manager.getNativeCampaign().isReady("menu"));
    }
}
