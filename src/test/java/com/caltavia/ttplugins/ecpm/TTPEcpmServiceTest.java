/*
 * Tests the eCPM service against a loopback server. Resuming the game fetches banner, interstitial
 * and rewarded values from a path built from the store and package. A second game, started after
 * the server stops, must still answer with the values kept from the first fetch.
 */
package com.caltavia.ttplugins.ecpm;

import static org.junit.Assert.assertEquals;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.enums.TTPMonetizationType;
import com.caltavia.ttplugins.core.interfaces.ECPMService;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTPEcpmServiceTest {

    @Test
    public void resumeFetchesTheValuesAndAFailedFetchAnswersWithTheKeptOnes() throws Exception {
        List<String> paths = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // Open ads are deliberately left out of the response, so their value stays 0.0.
            byte[] body = "{\"bannersEcpmValue\":0.5,\"interstitialEcpmValue\":4.25,\"rewardedAdsEcpmValue\":12}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The domain ends with a slash, yet the request path asserted below has a single leading
        // slash.
        String config = "{\"global\":{\"workWithHttps\":false},\"additionalConfig\":{},"
                + "\"ecpm\":{\"serverDomain\":\"127.0.0.1:" + server.getAddress().getPort() + "/\"}}";
        try {
            TestGame game = new TestGame().setup(new JSONObject(config));
            ECPMService ecpm = (ECPMService) game.manager.getService(ECPMService.class);
            game.controller.start().resume();
            // The rewarded value of 12 is the last to be filled in, so waiting for it shows the
            // fetch has completed.
            waitFor(ecpm, 12.0);
            assertEquals("/ecpms/google/" + game.activity.getPackageName(), paths.get(0));
            assertEquals(0.5, ecpm.getECPM(TTPMonetizationType.TTP_BANNERS), 0);
            assertEquals(4.25, ecpm.getECPM(TTPMonetizationType.TTP_INTERSTITIAL), 0);
            assertEquals(0.0, ecpm.getECPM(TTPMonetizationType.TTP_OPEN_ADS), 0);
            game.controller.pause().stop();

            // With the server gone the next fetch fails, so 4.25 can only come from the values
            // kept by the first run.
            server.stop(0);
            TestGame next = new TestGame().setup(new JSONObject(config));
            ECPMService kept = (ECPMService) next.manager.getService(ECPMService.class);
            next.controller.start().resume();
            waitFor(kept, 12.0);
            assertEquals(4.25, kept.getECPM(TTPMonetizationType.TTP_INTERSTITIAL), 0);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls for up to five seconds, 100 times at 50 ms, and then asserts, so a timeout shows the
     * last value seen.
     */
    private static void waitFor(ECPMService ecpm, double rv) throws InterruptedException {
        for (int i = 0; i < 100 && ecpm.getECPM(TTPMonetizationType.TTP_RV) != rv; i++) {
            Thread.sleep(50);
        }
        assertEquals(rv, ecpm.getECPM(TTPMonetizationType.TTP_RV), 0);
    }
}
