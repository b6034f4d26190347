package com.caltavia.ttplugins.privacysettings;

import static com.caltavia.ttplugins.privacysettings.PrivacyServer.await;
import static com.caltavia.ttplugins.privacysettings.PrivacyServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.ConsentType;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.caltavia.ttplugins.core.interfaces.TTIDProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Each job of the privacy settings, run from setup against a local privacy server. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsJobsTest {

    private static final String GLOBAL = "{\"store\":\"google\"}";

    private final PrivacyServer server;

    public PrivacySettingsJobsTest() throws Exception {
        server = new PrivacyServer();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("ump.debugGeography");
        System.clearProperty("ump.formAnswer");
    }

    @Test
    public void gdprConsentFormAnswerIsStoredSentAndReported() throws Exception {
        server.answer = "{\"jurisdiction\":\"GDPR\",\"consentFormVersion\":\"7\",\"userId\":\"u1\"}";
        TestGame game = new TestGame();
        TTPPrivacySettings privacy = server.start(game, "{}", GLOBAL);
        await("the consent form", () -> privacy.consentManager.consentFormHolder.webView.isDisplayed());
        assertTrue(TestGame.messages().contains("TTPluginsGameObject.OnRemoteConsentModeReady({\"consentFormType\":\"NONE\"})"));

        click(privacy.consentManager.consentFormHolder.webView, "[{\"type\":\"setConsent\",\"consentType\":\"PA\"},{\"type\":\"close\"}]");
        await("the consent send", () -> server.requests("/privacy/rest/consent/user/set").size() == 1);
        assertEquals(ConsentType.PA, privacy.getConsent());
        TTPLocalStorage storage = (TTPLocalStorage) game.manager.getService(TTPLocalStorage.class);
        assertEquals("PA", storage.getString("psdkLocalConsentMode"));
        assertEquals("PA", server.requests("/consent/user/set").get(0).getString("consentMode"));
        assertEquals("7", server.requests("/consent/user/set").get(0).getString("consentVersion"));
        assertTrue(TestGame.received("OnConsentUpdate"));
        assertTrue(TestGame.received("OnConsentProcessDone"));
        assertFalse(privacy.consentManager.consentFormHolder.webView.isDisplayed());
    }

    @Test
    public void ttidReachesListenersFromPollingAndTheStopWorkerStoresIt() throws Exception {
        server.answer = "{\"jurisdiction\":\"NONE\",\"overrideConsentMode\":\"NE\"}";
        TestGame game = new TestGame();
        TTPPrivacySettings privacy = server.start(game, "{}", GLOBAL);
        await("the consent process", () -> TestGame.received("OnConsentProcessDone"));
        List<String> ids = new ArrayList<>();
        privacy.registerToTTID(ids::add);
        assertTrue(ids.isEmpty());

        // What the app's merged manifest would start (its database must not be used on the main thread).
        ConnectivityManager connectivity = game.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(game.activity.getApplicationContext(), new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        server.answer = "{\"jurisdiction\":\"NONE\",\"overrideConsentMode\":\"NE\",\"userId\":\"u9\"}";
        game.controller.pause().stop();
        TTPLocalStorage storage = (TTPLocalStorage) game.manager.getService(TTPLocalStorage.class);
        await("the worker", () -> "u9".equals(storage.getString("userId")));

        game.activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        await("the poll", () -> ids.contains("u9"));
        assertEquals("u9", privacy.getTTID());
    }
}
