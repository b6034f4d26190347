/*
 * Checks the consent rules of TTPPrivacySettings against a local PrivacyServer, whose answer body
 * and status each test sets before starting a game. The rules covered are server overrides over a
 * UMP form, the form type sent to Unity when TTP popups are off, a declined UMP form, fallbacks
 * after failed or non-JSON answers, queries before any answer, a remote form that fails to load,
 * and user id polling. Most tests start a fresh TestGame through the server and wait for the
 * consent process before asserting on consent, stored values and Unity messages. tearDown closes
 * the server and clears the UMP system properties some tests set, so they cannot reach the next
 * test.
 */
package com.caltavia.ttplugins.privacysettings;

import static com.caltavia.ttplugins.privacysettings.PrivacyServer.await;
import static com.caltavia.ttplugins.privacysettings.PrivacyServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.ConsentProviderType;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.privacysettings.consent.UserIdPollTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the server answer combined with UMP, and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsRulesTest {

    /**
     * Global config holding only the store; most starts pass it unchanged, and one test adds
     * audienceMode CHILDREN to it.
     */
    private static final String GLOBAL = "{\"store\":\"google\"}";

    private final PrivacyServer server;

    public PrivacySettingsRulesTest() throws Exception {
        server = new PrivacyServer();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("ump.debugGeography");
        System.clearProperty("ump.formAnswer");
    }

    /**
     * Starts with an empty local privacy config, so every default applies, then blocks until the
     * consent process has run, so assertions see its final state.
     */
    private TTPPrivacySettings startAndAwaitConsent(TestGame game, String global) throws Exception {
        TTPPrivacySettings privacy = server.start(game, "{}", global);
        PrivacyServer.awaitConsentProcess(privacy);
        return privacy;
    }

    @Test
    public void serverNeOrAnotherJurisdictionOverridesARequiredUmpForm() throws Exception {
        // The UMP debug geography is set to EEA so that, per the test name, the UMP side asks for
        // a form that the server answer must override.
        System.setProperty("ump.debugGeography", "EEA");
        server.answer = "{\"jurisdiction\":\"GDPR\",\"overrideConsentMode\":\"NE\"}";
        TTPPrivacySettings privacy = startAndAwaitConsent(new TestGame(), GLOBAL);
        assertEquals(ConsentType.NE, privacy.getConsent());
        // The NE override also forces the cached jurisdiction to NONE and the provider to TTP,
        // even though the server named GDPR.
        assertEquals(JurisdictionType.NONE, privacy.consentManager.cachedConsentState.jurisdiction);
        assertEquals(ConsentProviderType.TTP, privacy.consentManager.consentProviderType);
        assertEquals("NA", privacy.getConsentTCFStringFromSharedPreferences());

        // A second start on a new game with CCPA and NPA must turn on do-not-sell mode, and again
        // leave "NA" as the stored TCF string.
        server.answer = "{\"jurisdiction\":\"CCPA\",\"overrideConsentMode\":\"NPA\"}";
        privacy = startAndAwaitConsent(new TestGame(), GLOBAL);
        assertTrue(privacy.isCcpaDoNotSellMode());
        assertEquals("NA", privacy.getConsentTCFStringFromSharedPreferences());
    }

    @Test
    public void withoutTtpPopupsUnityGetsTheFormTypeAndConsentWaitsForIt() throws Exception {
        server.answer = "{\"jurisdiction\":\"GDPR\"}";
        // Local config turns TTP popups off, so consent has to wait for the game instead of
        // showing its own form.
        TTPPrivacySettings privacy = server.start(new TestGame(), "{\"useTTPGDPRPopups\":false}", GLOBAL);
        await("the form type", () -> TestGame.messages().contains("TTPluginsGameObject.OnRemoteConsentModeReady({\"consentFormType\":\"ANY\"})"));
        // The TTP form stays hidden and the process stays open until the game calls setConsent;
        // only then is OnConsentProcessDone sent.
        assertFalse(privacy.consentManager.consentFormHolder.webView.isDisplayed());
        assertFalse(privacy.consentManager.consentProcessDone);
        privacy.setConsent("PA");
        assertTrue(TestGame.received("OnConsentProcessDone"));
    }

    @Test
    public void umpFormDeclinedGivesNpaAndNoTracking() throws Exception {
        System.setProperty("ump.debugGeography", "EEA");
        // Makes the UMP form answer "do not consent", which must give NPA and turn off every
        // tracking and personal-data query.
        System.setProperty("ump.formAnswer", "DO_NOT_CONSENT");
        server.answer = "{\"jurisdiction\":\"GDPR\"}";
        TTPPrivacySettings privacy = server.start(new TestGame(), "{}", GLOBAL);
        // Waits on consentProcessDone directly, since this test uses server.start without the
        // helper.
        await("the consent process", () -> privacy.consentManager.consentProcessDone);
        assertEquals(ConsentType.NPA, privacy.getConsent());
        assertFalse(privacy.canTrackUser());
        assertFalse(privacy.hasUserConsentedToPersonalizedAds());
        assertFalse(privacy.hasUserGrantedConsentToPersonalData());
    }

    @Test
    public void serverFailureAppliesTheStoredConsentOfTheSameJurisdiction() throws Exception {
        // Status 500 fails the server call, so the stored consent below is the only source of a
        // result.
        server.status = 500;
        TestGame game = new TestGame();
        TTPLocalStorage sameJurisdiction = new TTPLocalStorage(game.activity);
        // The stored consent PA was saved under GDPR, the jurisdiction the fallback treats as the
        // same one here.
        sameJurisdiction.setString("psdkLocalConsentMode", "PA");
        sameJurisdiction.setString("cachedJurisdiction", "GDPR");
        TTPPrivacySettings privacy = startAndAwaitConsent(game, GLOBAL);
        assertEquals(ConsentType.PA, privacy.getConsent());
        // After a failure, Unity is told the form type is NONE, so no form is shown.
        assertTrue(TestGame.messages().contains("TTPluginsGameObject.OnRemoteConsentModeReady({\"consentFormType\":\"NONE\"})"));
        // the stored consent is sent again, and the failed send is kept for the next session
        await("the failed send", () -> sameJurisdiction.getBoolean("failedServerData", false));
    }

    @Test
    public void anAnswerThatIsNotJsonFallsBackAsAFailedOneDoes() throws Exception {
        // A body that is not JSON must end like a failed call: with nothing stored, the result is
        // NPA.
        server.answer = "not json";
        TTPPrivacySettings privacy = startAndAwaitConsent(new TestGame(), GLOBAL);
        assertEquals(ConsentType.NPA, privacy.getConsent());
    }

    @Test
    public void serverFailureIgnoresAConsentStoredForAnotherJurisdictionAndGivesNpaOrUnderAgeUa() throws Exception {
        server.status = 500;
        TestGame game = new TestGame();
        TTPLocalStorage storage = new TTPLocalStorage(game.activity);
        storage.setString("psdkLocalConsentMode", "PA");
        // Here the stored PA belongs to CCPA, so the fallback must ignore it and give NPA.
        storage.setString("cachedJurisdiction", "CCPA");
        TTPPrivacySettings privacy = startAndAwaitConsent(game, GLOBAL);
        assertEquals(ConsentType.NPA, privacy.getConsent());
        // The mismatched stored consent is kept as it is, and no failed send is recorded for it.
        assertEquals("PA", storage.getString("psdkLocalConsentMode"));
        assertFalse(storage.getBoolean("failedServerData", false));

        // With a children audience in the global config, the same failure gives UA instead of NPA.
        privacy = startAndAwaitConsent(new TestGame(), "{\"store\":\"google\",\"audienceMode\":\"CHILDREN\"}");
        assertEquals(ConsentType.UA, privacy.getConsent());
    }

    @Test
    public void providerQueriesWorkBeforeTheFirstServerAnswer() throws Exception {
        TestGame game = new TestGame();
        // Only sets the game up, without starting it, so no server answer can arrive before the
        // queries below run.
        game.setup(new org.json.JSONObject().put("global", new org.json.JSONObject(GLOBAL))
                .put("privacySettings", new org.json.JSONObject().put("serverDomain", server.domain())));
        TTPPrivacySettings privacy = (TTPPrivacySettings) game.manager.getPrivacySettings();
        privacy.setConsent("PA");
        assertTrue(privacy.canTrackUser());
        assertTrue(privacy.hasUserConsentedToPersonalizedAds());
        assertTrue(privacy.hasUserGrantedConsentToPersonalData());
        privacy.showPrivacySettings();
        // The privacy form must still open on request, from the TTP provider's web view.
        await("the privacy form", () -> privacy.consentManager.ttpConsentProvider.webView.isDisplayed());
    }

    @Test
    public void theLocalConsentFormReplacesARemoteFormThatFailsToLoad() throws Exception {
        // Port 1 on the loopback address serves nothing, so the remote form cannot load.
        server.answer = "{\"jurisdiction\":\"GDPR\",\"consentFormURL\":\"http://127.0.0.1:1/form\"}";
        TTPPrivacySettings privacy = server.start(new TestGame(), "{}", GLOBAL);
        WebView[] webView = new WebView[1];
        // A one-element array lets the lambda hand out the WebView it finds, since a lambda may
        // only capture effectively final locals.
        await("the remote form", () -> (webView[0] = privacy.consentManager.consentFormHolder.webView.getWebView()) != null);
        // The remote URL is loaded with a lang query parameter appended.
        assertTrue(shadowOf(webView[0]).getLastLoadedUrl().startsWith("http://127.0.0.1:1/form?lang="));

        // Fires the load error the unreachable form would raise; the client must load the bundled
        // local form at once.
        shadowOf(webView[0]).getWebViewClient().onReceivedError(webView[0], -2, "unreachable", "http://127.0.0.1:1/form");
        assertEquals("file:///android_asset/consentForm/index.html", shadowOf(webView[0]).getLastLoadedUrl());
        // Swapping to the local form does not close the popup; only the form's own close action
        // below sends OnPopupClosed.
        assertFalse(TestGame.received("OnPopupClosed"));
        click(privacy.consentManager.consentFormHolder.webView, "[{\"type\":\"setConsent\",\"consentType\":\"NPA\"},{\"type\":\"close\"}]");
        assertEquals(ConsentType.NPA, privacy.getConsent());
        assertTrue(TestGame.received("OnPopupClosed"));
    }

    @Test
    public void pollingAsksNineTimesWhileTheIdIsMissingThenStops() throws Exception {
        // An NE answer ends consent quickly; the poll task is then run by hand instead of waiting
        // on its timer.
        server.answer = "{\"jurisdiction\":\"NONE\",\"overrideConsentMode\":\"NE\"}";
        TTPPrivacySettings privacy = startAndAwaitConsent(new TestGame(), GLOBAL);
        for (int tick = 0; tick < 10; tick++) {
            new UserIdPollTask(privacy.consentManager).run();
        }
        // Ten hand-run ticks must lead to exactly ten remote-config requests in all, with the
        // timer cleared afterwards.
        await("the polls", () -> server.requests("/remote-config/").size() == 10);
        assertNull(privacy.consentManager.timer);
        // Leaves time for any late request, so the second count shows that polling has really
        // stopped.
        Thread.sleep(100);
        assertEquals(10, server.requests("/remote-config/").size());
    }
}
