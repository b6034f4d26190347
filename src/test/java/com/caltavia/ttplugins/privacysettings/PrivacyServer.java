package com.caltavia.ttplugins.privacysettings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The privacy server a test starts on this machine: it answers each request with {@link #status},
 * the remote-config request with the body {@link #answer}, and keeps each request as
 * "path body". Also starts a game against it and hands page actions to the forms.
 */
final class PrivacyServer implements AutoCloseable {
    final HttpServer server;
    final List<String> requests = new ArrayList<>();
    volatile String answer = "{}";
    volatile int status = 200;
    /** The device's advertising id, given by the secure setting (no Play services here); null: none. */
    String advertisingId = "ad-id-7";

    PrivacyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            synchronized (requests) {
                requests.add(path + " " + body);
            }
            boolean remoteConfig = path.contains("/remote-config/");
            byte[] out = (remoteConfig ? answer : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    String domain() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies of the requests whose path contains the given part. */
    List<JSONObject> requests(String pathPart) {
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.split(" ")[0].contains(pathPart)) {
                    try {
                        bodies.add(new JSONObject(request.substring(request.indexOf(' ') + 1)));
                    } catch (Exception e) {
                        throw new AssertionError(request, e);
                    }
                }
            }
        }
        return bodies;
    }

    /** Setup in test mode with this server as the privacy server, then the first resume. */
    TTPPrivacySettings start(TestGame game, String privacySettings, String global) throws Exception {
        // the advertising id an earlier test's app read is not this app's
        Field cachedAdInfo = TTPAdvertisingIdClient.class.getDeclaredField("sCachedInfo");
        cachedAdInfo.setAccessible(true);
        cachedAdInfo.set(null, null);
        Settings.Secure.putString(game.activity.getContentResolver(), "advertising_id", advertisingId);
        JSONObject ps = new JSONObject(privacySettings).put("serverDomain", domain());
        game.setup(new JSONObject().put("global", new JSONObject(global)).put("additionalConfig", new JSONObject())
                .put("privacySettings", ps));
        game.controller.start().resume();
        return (TTPPrivacySettings) game.manager.getPrivacySettings();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Waits for this game's own consent flag (an earlier game's thread may still report) and, when
     * no UMP form is shown, for the form type, which Unity hears last, on the consent thread.
     */
    static void awaitConsentProcess(TTPPrivacySettings privacy) throws InterruptedException {
        await("the consent process", () -> privacy.consentManager.consentProcessDone && TestGame.received("OnRemoteConsentModeReady"));
    }

    /** Hands a page action to the form's web view client, as the page's privotec:// link does. */
    static void click(TTPFormWebView form, String actionsJson) throws Exception {
        WebView webView = form.getWebView();
        String url = "privotec://action?response=" + URLEncoder.encode("{\"actions\":" + actionsJson + "}", "UTF-8");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
