/*
 * Tests the Elephant service against a loopback server that also serves the privacy remote config.
 * Nothing is posted until the privacy module hands over the TTID. Each session then posts the TTID
 * and gets back one more installed app, and the service merges each answer into a set that it
 * writes to the shared preferences file. A second game on the same activity must start with that
 * set, get the kept TTID at setup, post again, and have the grown set reach the file.
 */
package com.caltavia.ttplugins.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.interfaces.Elephant;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TTPElephantImplTest {

    @Test
    public void theTtidIsPostedAndTheInstalledAppsAreMergedAndSaved() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The privacy server gives the TTID once the test lets it answer.
        CountDownLatch privacyAnswers = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            if (path.contains("/remote-config/")) {
                try {
                    privacyAnswers.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = "{\"jurisdiction\":\"NONE\",\"overrideConsentMode\":\"NE\",\"userId\":\"tt-1\"}".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/elephant/")) {
                try (InputStream in = exchange.getRequestBody()) {
                    requests.add(path + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // Each answer names the app numbered by the count of Elephant posts so far: the
                // first post gets app1, the second app2, and the next run's post app3.
                body = ("{\"installedApps\":[\"com.games.app" + requests.size() + "\"]}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String config = "{\"global\":{\"workWithHttps\":false,\"sessionTime\":1},\"additionalConfig\":{},"
                + "\"privacySettings\":{\"serverDomain\":\"127.0.0.1:" + server.getAddress().getPort() + "\"},"
                + "\"elephant\":{\"serverDomain\":\"127.0.0.1:" + server.getAddress().getPort() + "\"}}";
        try {
            TestGame game = new TestGame().setup(new JSONObject(config));
            TTPElephantImpl elephant = (TTPElephantImpl) game.manager.getService(Elephant.class);
            AtomicInteger told = new AtomicInteger();
            elephant.addListener(told::incrementAndGet);
            game.controller.start().resume();
            // Gives any early post time to arrive, so that the empty list really means none was
            // sent.
            Thread.sleep(200);
            assertTrue("no TTID yet: nothing is posted", requests.isEmpty());

            // The TTID arrives from the privacy module.
            privacyAnswers.countDown();
            waitFor(told, 1);
            assertEquals("/elephant/register/google/" + game.activity.getPackageName() + " {\"ttId\":\"tt-1\"}",
                    requests.get(0));
            assertTrue(elephant.isLocalApp("com.games.app1"));
            // The game's own package is counted as local even though the server never lists it.
            assertTrue(elephant.isLocalApp(game.activity.getPackageName()));
            assertFalse(elephant.isLocalApp("com.games.app2"));

            // A new session posts again; the answer is merged into the kept set.
            game.controller.pause();
            // Longer than the one-second sessionTime, so the resume starts a new session and posts
            // again.
            Thread.sleep(1100);
            game.controller.resume();
            waitFor(told, 2);
            assertEquals(2, requests.size());
            assertTrue(elephant.isLocalApp("com.games.app1"));
            assertTrue(elephant.isLocalApp("com.games.app2"));

            // This run's setup posts the kept TTID, and its answer app3 is merged with app1 and
            // app2 loaded from storage.
            TestGame next = new TestGame().setup(new JSONObject(config));
            TTPElephantImpl nextRun = (TTPElephantImpl) next.manager.getService(Elephant.class);
            assertTrue(nextRun.isLocalApp("com.games.app1"));
            // The privacy module kept the TTID: Elephant is told it at setup and posts it; the merged
            // set reaches the preferences file.
            assertEquals("tt-1", nextRun.ttid);
            // The default shared preferences file of the package, where the merged set is written.
            File prefs = new File(next.activity.getDataDir(), "shared_prefs/" + next.activity.getPackageName() + ".xml");
            // Preferences are written asynchronously, so the loop polls for up to five seconds.
            for (int i = 0; i < 100 && !text(prefs).contains("com.games.app3"); i++) {
                Thread.sleep(50);
            }
            assertTrue(text(prefs).contains("com.games.app3"));
            assertTrue(nextRun.isLocalApp("com.games.app2") && nextRun.isLocalApp("com.games.app3"));
        } finally {
            server.stop(0);
        }
    }

    /** The file's text, or "" while the preferences writer is replacing it. */
    private static String text(File file) throws IOException {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return "";
        }
    }

    /**
     * Polls up to 100 times at 50 ms each for the listener count to reach the target, then asserts
     * the exact count, so an extra notification also fails.
     */
    private static void waitFor(AtomicInteger told, int times) throws InterruptedException {
        for (int i = 0; i < 100 && told.get() < times; i++) {
            Thread.sleep(50);
        }
        assertEquals(times, told.get());
    }
}
