package com.caltavia.ttplugins.privacysettings;

import static com.caltavia.ttplugins.privacysettings.PrivacyServer.await;
import static com.caltavia.ttplugins.privacysettings.PrivacyServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.ConsentType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
