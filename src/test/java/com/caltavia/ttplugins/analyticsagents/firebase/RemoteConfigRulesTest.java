/*
 * Feeds JSON configs to RemoteConfigDataManager and checks which values win. The tests cover layer
 * precedence for getValue against mergeAllConfigs, sticky features tied to active experiments,
 * keeping the last good config when a file download fails, and file features accepted only on a
 * matching MD5. Each test builds a fresh manager over a Robolectric activity's local storage. The
 * load helper blocks until the manager's callback answers, idling the main looper meanwhile. The
 * file tests serve a zip from a local HttpServer and compare its checksum.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigRulesTest {

    private TTPLocalStorage localStorage;
    private RemoteConfigDataManager dataManager;

    @Before
    public void createDataManager() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        TTPAppInfo appInfo = new TTPAppInfo(activity);
        localStorage = new TTPLocalStorage(activity);
        // The service map holds the app info, file utils and HTTP connector factory that the data
        // manager takes from its ServiceMap.
        HashMap<Class<?>, Object> services = new HashMap<>();
        services.put(TTPAppInfo.class, appInfo);
        services.put(TTPFileUtils.class, new TTPFileUtils());
        services.put(TTPHttpConnectorFactory.class, new TTPHttpConnectorFactory(false));
        dataManager = new RemoteConfigDataManager(appInfo, localStorage, new TTPServiceManager.ServiceMap(services));
    }

    /** Hands the config to the data manager and waits for its answer (null: no error). */
    private Analytics.RemoteConfigError load(String config) throws Exception {
        // The answer is wrapped in a one-element array, so a null error (success) still makes the
        // reference non-null and ends the wait loop.
        AtomicReference<Analytics.RemoteConfigError[]> answer = new AtomicReference<>();
        // The callback is a Kotlin function type, so the lambda has to return Unit.INSTANCE.
        dataManager.manageNewConfig(new JSONObject(config), error -> {
            answer.set(new Analytics.RemoteConfigError[]{error});
            return Unit.INSTANCE;
        });
        long end = System.currentTimeMillis() + 10_000;
        // The loop waits up to 10 s; fail throws, which ends it on timeout.
        while (answer.get() == null) {
            if (System.currentTimeMillis() > end) {
                fail("no answer for " + config);
            }
            // The answer may be posted to the main thread, which runs only when the looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get()[0];
    }

    /**
     * Builds feature text, e.g. feature("{\"v\":1}", "{}") gives
     * {"parameters":{"v":1},"metadata":{}}.
     */
    private static String feature(String parameters, String metadata) {
        return "{\"parameters\":" + parameters + ",\"metadata\":" + metadata + "}";
    }

    @Test
    public void layersMergeFromClikOverGameParametersToMiscAndNamedFeatures() throws Exception {
        assertNull(load("{\"clikConfigA\":" + feature("{\"a\":1,\"b\":1}", "{\"setting\":\"A\",\"setting_id\":\"1\"}")
                + ",\"clikConfigB\":" + feature("{\"b\":2}", "{}")
                + ",\"gameConfig\":" + feature("{\"c\":3,\"a\":30}", "{}")
                + ",\"c\":99,\"d\":4}"));

        // getValue: b is 2 from clikConfigB over clikConfigA's 1; a is 1 from clikConfigA over
        // gameConfig's 30; c is 3 from gameConfig over the top-level 99; d is 4, found only at the
        // top level.
        assertEquals(2, dataManager.getValue("b"));
        assertEquals(1, dataManager.getValue("a"));
        assertEquals(3, dataManager.getValue("c"));
        assertEquals(4, dataManager.getValue("d"));
        JSONObject merged = dataManager.mergeAllConfigs();
        // mergeAllConfigs orders the layers differently from getValue: a is 30 here, gameConfig's
        // value, not clikConfigA's 1.
        assertEquals(30, merged.getInt("a"));
        assertEquals(2, merged.getInt("b"));
        assertEquals(3, merged.getInt("c"));
        // The settings map joins a feature's setting and setting_id with ";".
        assertEquals("A;1", dataManager.getSettingsMap().get("clikConfigA"));
    }

    @Test
    public void aStickyFeatureStaysWhileItsExperimentIsActive() throws Exception {
        // The feature carries Sticky for experiment e1, which is active.
        load("{\"activeExperiments\":\"e1\",\"clikConfigX\":" + feature("{\"v\":1}", "{\"experiment_id\":\"e1\",\"Sticky\":true}") + "}");
        assertEquals(1, dataManager.getValue("v"));

        // While e1 stays active, a new clikConfigX for e2 does not replace the sticky value 1.
        load("{\"activeExperiments\":\"e1;e2\",\"clikConfigX\":" + feature("{\"v\":2}", "{\"experiment_id\":\"e2\"}") + "}");
        assertEquals(1, dataManager.getValue("v"));

        // A config with no clikConfigX still leaves v at 1.
        load("{\"activeExperiments\":\"e2\"}");
        assertEquals(1, dataManager.getValue("v"));

        load("{\"activeExperiments\":\"e2\",\"clikConfigX\":" + feature("{\"v\":3}", "{\"experiment_id\":\"e2\"}") + "}");
        // The next clikConfigX replaces the value, and the stored sticky map is empty afterwards.
        assertEquals(3, dataManager.getValue("v"));
        assertEquals("{}", localStorage.getString("stickyFeatures"));
    }

    @Test
    public void aConfigWhoseFilesFailDoesNotReplaceTheLastGoodConfig() throws Exception {
        assertNull(load("{\"gameConfig\":" + feature("{\"coins\":5}", "{}") + "}"));
        String broken = "{\"fileConfig_levels\":" + feature("{\"url\":\"http://127.0.0.1:1/levels.zip\"}",
                "{\"md5checksum\":\"0123456789abcdef0123456789abcdef\"}") + "}";
        // The same error comes back on a repeated load of the broken config.
        assertEquals(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP, load(broken));
        assertEquals(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP, load(broken));
        // The earlier good config's coins value is still served.
        assertEquals(5, dataManager.getValue("coins"));
    }

    @Test
    public void aFileConfigIsTakenOnlyWhenItsMd5MatchesElseTheDefaultsAreLoaded() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The entry is not closed by hand; closing the stream finishes it and writes the directory
        // before the bytes are read.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("levels.json"));
            zip.write("[1,2]".getBytes(StandardCharsets.UTF_8));
        }
        byte[] zip = bytes.toByteArray();
        StringBuilder md5 = new StringBuilder();
        // The checksum is over exactly the bytes the server returns, so it matches only this
        // archive.
        for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
            md5.append(String.format("%02x", b));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/levels.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        try {
            String url = "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/levels.zip\"}";

            // With a wrong checksum the load fails, fileConfig_levels stays unset, and defaultOnly
            // reads "yes".
            assertEquals(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP,
                    load("{\"fileConfig_levels\":" + feature(url, "{\"md5checksum\":\"0123456789abcdef0123456789abcdef\"}") + "}"));
            assertNull(dataManager.getValue("fileConfig_levels"));
            assertEquals("yes", dataManager.getValue("defaultOnly"));

            // The matching checksum is accepted. The value becomes an object mapping each zip
            // entry name to the path of its extracted file under featureFiles. The checksum is not
            // part of the value.
            assertNull(load("{\"fileConfig_levels\":" + feature(url, "{\"md5checksum\":\"" + md5 + "\"}") + "}"));
            File levels = new File(((JSONObject) dataManager.getValue("fileConfig_levels")).getString("levels.json"));
            assertTrue(levels.getPath().contains("featureFiles"));
            assertEquals("[1,2]", new String(Files.readAllBytes(levels.toPath()), StandardCharsets.UTF_8));
            assertFalse(dataManager.getValue("fileConfig_levels").toString().contains("md5checksum"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
