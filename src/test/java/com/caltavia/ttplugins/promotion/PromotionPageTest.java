package com.caltavia.ttplugins.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPFileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        return new JSONObject("{\"global\":{\"workWithHttps\":false},\"additionalConfig\":{},"
                + "\"promotion\":{\"serverDomain\":\"" + server.address() + "\"}}");
    }

    private String pagePath(TestGame game) {
        return "/stand/remote-config/v1/google/" + game.activity.getPackageName();
    }

    /** A page with one campaign unit whose creative zip holds a.png; the skin has index.html. */
    private void servePage(TestGame game) throws Exception {
        String base = "http://" + server.address();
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
        assertTrue(server.requests.toString(), server.count(pagePath(game) + "?orientation=") == 1);

        TestGame next = new TestGame().setup(configuration());
        next.controller.start().resume();
        PromoServer.await("loaded again", () -> TestGame.received("OnPromotionLoaded"));
        assertTrue(next.manager.getStand().isStandReady());
        assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).endsWith("If-None-Match:\"e1\""));
        assertEquals(1, server.count("/skin.zip"));
        assertEquals(1, server.count("/c1.zip"));
    }

    @Test
    public void aServerFailureWithNoCacheFailsTheLoad() throws Exception {
        TestGame game = new TestGame().setup(configuration());
        game.controller.start().resume();
        PromoServer.await("failed", () -> TestGame.received("OnPromotionLoaded"));
        assertEquals("TTPluginsGameObject.OnPromotionLoaded({\"loaded\":false,\"error\":\"moreApps\"})",
                TestGame.messages().stream().filter(m -> m.contains("OnPromotionLoaded")).findFirst().get());
        assertFalse(game.manager.getStand().isStandReady());
    }
}
