/*
 * Static helpers shared by the analytics tests: build and start a TestGame from a JSON
 * configuration, poll a condition while draining the Robolectric main looper, search the messages
 * sent to Unity, and prepare Remote Config input. Remote values reach the config replacement
 * through a JVM-wide system property that names a temp file. That property stays set until a later
 * call with null clears it. File features combine the other helpers: zip builds an archive, serve
 * hosts it on a local port, md5 gives its checksum, and fileFeature puts the URL and checksum into
 * a feature object.
 */
package com.caltavia.ttplugins.analytics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltavia.ttplugins.TestGame;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers for analytics and remote config: a configured game, waiting, a file server. */
final class AnalyticsTestSupport {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private AnalyticsTestSupport() {
    }

    /** A game set up with DeltaDNA on, Firebase's geo filter letting the given events through, and extra additionalConfig. */
    static TestGame startGame(String additionalConfig, String... firebaseEvents) throws Exception {
        // additionalConfig must be JSON object text such as "{}"; anything else makes the
        // JSONObject constructor throw JSONException.
        JSONObject additional = new JSONObject(additionalConfig);
        // Overwrites any AnalyticsFilterOverride the caller put in additionalConfig; with no
        // firebaseEvents the array is empty.
        additional.put("AnalyticsFilterOverride", new org.json.JSONArray(firebaseEvents));
        JSONObject configuration = new JSONObject()
                .put("global", new JSONObject().put("workWithHttps", false))
                .put("additionalConfig", additional)
                .put("analytics", new JSONObject().put("deltaDna", new JSONObject()));
        TestGame game = new TestGame().setup(configuration);
        // Driving the activity through start and resume lets the game run its lifecycle handling
        // before the test goes on.
        game.controller.start().resume();
        return game;
    }

    /** Polls the condition for up to 10 s, running the main looper's posts meanwhile. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 10 000 ms; at 20 ms per pass that is about 500 checks before the
        // failure.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Work posted to the main thread by background threads runs only when the looper is
            // idled, so each pass idles before it checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws, and its message lists every Unity message so far, showing what did arrive
        // instead.
        fail("timed out waiting for " + what + "; Unity received " + TestGame.messages());
    }

    static boolean unityReceived(String method, String part) {
        // Both tests are substring checks on the whole message, so part may match anywhere in it.
        // For example, unityReceived("OnDDNALogEventCalled", "levelUp") matches
        // "X.OnDDNALogEventCalled({\"name\":\"levelUp\"})".
        return TestGame.messages().stream().anyMatch(m -> m.contains("." + method + "(") && m.contains(part));
    }

    /** Points the Remote Config replacement's server at a file with these values (null: no server). */
    static void remoteValues(JSONObject values) throws IOException {
        if (values == null) {
            // Clearing the property leaves later games with no Remote Config server, since the
            // property is global to the JVM.
            System.clearProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
            return;
        }
        File file = File.createTempFile("remoteconfig", ".json");
        // The file lives until the JVM exits, so the property never names a deleted file during
        // the run.
        file.deleteOnExit();
        Files.write(file.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, file.getAbsolutePath());
    }

    static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back through
        // getAddress().getPort(). A backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each map key becomes a context path. HttpServer matches contexts by path prefix, so
            // keys should start with "/".
            server.createContext(file.getKey(), exchange -> {
                // An empty array gives length 0, which HttpServer treats as a chunked reply;
                // nothing is written, so the client still gets an empty body.
                exchange.sendResponseHeaders(200, file.getValue().length);
                exchange.getResponseBody().write(file.getValue());
                exchange.close();
            });
        }
        // The server runs until the caller stops it; nothing here stops it.
        server.start();
        return server;
    }

    static byte[] zip(String entry, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory, so the bytes are
        // taken only after the try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // MD5 gives 16 bytes, which become 32 lower-case hex characters. %02x formats a negative
        // byte unsigned, so -1 gives "ff" and 10 gives "0a".
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A remote config file feature served by the given server. */
    static JSONObject fileFeature(HttpServer server, String path, String md5) throws Exception {
        return new JSONObject()
                .put("parameters", new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path))
                .put("metadata", new JSONObject().put("md5checksum", md5).put("setting", "levels").put("setting_id", "7"));
    }
}
