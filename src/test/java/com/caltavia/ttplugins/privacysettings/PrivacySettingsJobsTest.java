/*
 * Runs each privacy-settings job end to end: a real setup against a PrivacyServer on this machine,
 * whose answer and status each test sets before or during the run. Consent work runs on background
 * threads that post back to the main looper, so tests wait with await, which idles that looper,
 * and then check the server's recorded request bodies, local storage and TestGame's messages to
 * Unity. JUnit builds a new instance for each test, so every test gets its own server. tearDown
 * stops it and clears the UMP system properties that one test sets.
 */
package com.caltavia.ttplugins.privacysettings;

import static com.caltavia.ttplugins.privacysettings.PrivacyServer.await;
import static com.caltavia.ttplugins.privacysettings.PrivacyServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebSettings;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.TestWorkManager;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentProviderType;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Each job of the privacy settings, run from setup against a local privacy server. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsJobsTest {

    /**
     * The store value also appears in the privacy form's URL query.
     */
    private static final String GLOBAL = "{\"store\":\"google\"}";

    private final PrivacyServer server;

    public PrivacySettingsJobsTest() throws Exception {
        server = new PrivacyServer();
    }

    @After
    public void tearDown() {
        server.close();
        // These properties are set by the UMP test; clearing them keeps them from reaching later
        // tests.
        System.clearProperty("ump.debugGeography");
        System.clearProperty("ump.formAnswer");
    }

    @Test
    public void gdprConsentFormAnswerIsStoredSentAndReported() throws Exception {
        // GDPR without an overrideConsentMode, so the consent form is shown. Version 7 is later
        // sent as consentVersion, and u1 is the TTID listeners hear.
        server.answer = "{\"jurisdiction\":\"GDPR\",\"consentFormVersion\":\"7\",\"userId\":\"u1\"}";
        TestGame game = new TestGame();
        TTPPrivacySettings privacy = server.start(game, "{}", GLOBAL);
        List<String> ids = new ArrayList<>();
        // The listener is added after start, so it may hear u1 both on adding and from the answer.
        // Comparing as a set lets either case pass.
        privacy.registerToTTID(ids::add);
        await("the consent form", () -> privacy.consentManager.consentFormHolder.webView.isDisplayed());
        // the form's file page gets no script access to other files or origins
        WebSettings settings = privacy.consentManager.consentFormHolder.webView.getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        // added while the answer may be in hand: it can hear the id on adding and from the answer
        assertEquals(Set.of("u1"), new HashSet<>(ids));
        // reported on the consent thread once the form has started
        await("the form type", () -> TestGame.messages().contains("TTPluginsGameObject.OnRemoteConsentModeReady({\"consentFormType\":\"NONE\"})"));

        // Sets consent PA and closes the form. The single send carries consentMode PA and the
        // server's version 7, and PA is stored under psdkLocalConsentMode.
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
        // No userId in this answer, so a listener added after the consent process hears nothing
        // yet.
        server.answer = "{\"jurisdiction\":\"NONE\",\"overrideConsentMode\":\"NE\"}";
        TestGame game = new TestGame();
        TTPPrivacySettings privacy = server.start(game, "{}", GLOBAL);
        PrivacyServer.awaitConsentProcess(privacy);
        List<String> ids = new ArrayList<>();
        privacy.registerToTTID(ids::add);
        assertTrue(ids.isEmpty());

        // What the app's merged manifest would start (its database must not be used on the main thread).
        ConnectivityManager connectivity = game.activity.getSystemService(ConnectivityManager.class);
        // The active network is marked validated, presumably so a worker that needs network can
        // run. Workers run on one background thread.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        TestWorkManager.start(game.activity, Executors.newSingleThreadExecutor());
        // The next server answer carries u9, which the stop worker fetches and stores under
        // userId.
        server.answer = "{\"jurisdiction\":\"NONE\",\"overrideConsentMode\":\"NE\",\"userId\":\"u9\"}";
        // Stopping the activity is the step that starts the stop worker.
        game.controller.pause().stop();
        TTPLocalStorage storage = (TTPLocalStorage) game.manager.getService(TTPLocalStorage.class);
        await("the worker", () -> "u9".equals(storage.getString("userId")));

        // The connectivity broadcast starts a poll, which delivers u9 to the registered listener
        // and to getTTID.
        game.activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        await("the poll", () -> ids.contains("u9"));
        assertEquals("u9", privacy.getTTID());
    }

    /** The server answers GDPR with consent PA: no form is needed. */
    private TTPPrivacySettings startWithPa(TestGame game, String global) throws Exception {
        // GDPR with an override of PA needs no form. consentFormVersion 3 comes from the privacy
        // settings config, not from the answer.
        server.answer = "{\"jurisdiction\":\"GDPR\",\"overrideConsentMode\":\"PA\"}";
        TTPPrivacySettings privacy = server.start(game, "{\"consentFormVersion\":\"3\"}", global);
        PrivacyServer.awaitConsentProcess(privacy);
        return privacy;
    }

    @Test
    public void umpFormAnswersWhenTheStandInRequiresConsent() throws Exception {
        // These properties make UMP treat the device as in the EEA and answer its form with
        // consent.
        System.setProperty("ump.debugGeography", "EEA");
        System.setProperty("ump.formAnswer", "CONSENT");
        server.answer = "{\"jurisdiction\":\"GDPR\"}";
        TTPPrivacySettings privacy = server.start(new TestGame(), "{}", GLOBAL);
        // the send starts on its own thread before Unity hears that the process is done
        await("the consent send", () -> server.requests("/consent/user/set").size() == 1 && privacy.consentManager.consentProcessDone);

        // With UMP as the provider, consent becomes PA, tracking and personalized ads are allowed,
        // and OnRemoteConsentModeReady is never sent to Unity.
        assertEquals(ConsentProviderType.UMP, privacy.consentManager.consentProviderType);
        assertEquals(ConsentType.PA, privacy.getConsent());
        assertEquals("11111111111", privacy.getConsentTCFStringFromSharedPreferences());
        assertTrue(privacy.canTrackUser());
        assertTrue(privacy.hasUserConsentedToPersonalizedAds());
        assertFalse(TestGame.received("OnRemoteConsentModeReady"));
    }

    @Test
    public void ccpaDoNotSellFromThePrivacyFormIsSent() throws Exception {
        // CCPA with PA, so do-not-sell starts off.
        server.answer = "{\"jurisdiction\":\"CCPA\",\"overrideConsentMode\":\"PA\"}";
        TestGame game = new TestGame();
        TTPPrivacySettings privacy = server.start(game, "{}", GLOBAL);
        PrivacyServer.awaitConsentProcess(privacy);
        assertFalse(privacy.isCcpaDoNotSellMode());

        privacy.showPrivacySettings();
        await("the privacy form", () -> privacy.consentManager.ttpConsentProvider.webView.isDisplayed());
        // setDoNotSell NPA sends mode NPA to the ccpa endpoint, turns on do-not-sell mode and
        // stores gad_rdp as 1.
        click(privacy.consentManager.ttpConsentProvider.webView, "[{\"type\":\"setDoNotSell\",\"consentType\":\"NPA\"}]");
        await("the ccpa send", () -> server.requests("/privacy/rest/ccpa/user/set").size() == 1);
        assertEquals("NPA", server.requests("/ccpa/user/set").get(0).getString("mode"));
        assertTrue(privacy.isCcpaDoNotSellMode());
        assertEquals(1, ((TTPLocalStorage) game.manager.getService(TTPLocalStorage.class)).getInt("gad_rdp", 0));
        // A back press while the form shows is handled. Idling the looper delivers
        // OnPrivacySettingsPopUpClosed.
        assertTrue(game.manager.onBackPressed());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestGame.received("OnPrivacySettingsPopUpClosed"));
    }

    @Test
    public void queriesAnswerFromTheConsentState() throws Exception {
        TTPPrivacySettings privacy = startWithPa(new TestGame(), GLOBAL);
        assertEquals(ConsentType.PA, privacy.getConsent());
        assertEquals("PA", privacy.getConsentStr());
        assertTrue(privacy.isGdprJurisdiction());
        assertTrue(privacy.canTrackUser());
        // no version in the answer: the configured one
        assertEquals("3", privacy.getVersion());
        // The remote-config body carries the advertising id from the secure setting as idfa.
        assertEquals("ad-id-7", server.requests("/remote-config/").get(0).getString("idfa"));
        assertEquals("ad-id-7", privacy.getAdvertisingId());
        // For GDPR with PA the map reports consent given, the EU flag true and the configured
        // version 3.
        HashMap<String, Object> map = privacy.getPrivacyMap();
        assertEquals(true, map.get("gotConsent"));
        assertEquals(true, map.get("isInEU"));
        assertEquals(false, map.get("isUA"));
        assertEquals(false, map.get("tagForChildDirectedTreatment"));
        assertEquals(true, map.get("shouldSetProvidersConsent"));
        assertEquals("3", map.get("version"));
    }

    /** Neither Play services nor the secure setting give an id: the user is anonymous and consent still completes. */
    @Test
    public void withoutAnAdvertisingIdTheUserIsAnonymousAndConsentCompletes() throws Exception {
        // A null id is written to the secure setting, so both the query and the remote-config idfa
        // fall back to "anonymous".
        server.advertisingId = null;
        TTPPrivacySettings privacy = startWithPa(new TestGame(), GLOBAL);
        assertEquals(ConsentType.PA, privacy.getConsent());
        assertEquals("anonymous", privacy.getAdvertisingId());
        assertEquals("anonymous", server.requests("/remote-config/").get(0).getString("idfa"));
    }

    @Test
    public void setConsentFromUnityIsStoredAndSentAndAnUnknownStringClearsItInMemoryOnly() throws Exception {
        TestGame game = new TestGame();
        TTPPrivacySettings privacy = startWithPa(game, GLOBAL);
        // The lowercase "npa" is accepted and sent as NPA.
        privacy.setConsent("npa");
        await("the consent send", () -> server.requests("/consent/user/set").size() == 1);
        assertEquals("NPA", server.requests("/consent/user/set").get(0).getString("consentMode"));
        assertEquals(ConsentType.NPA, privacy.getConsent());

        // An unknown string sets UNKNOWN in memory only; the stored psdkLocalConsentMode stays
        // NPA.
        privacy.setConsent("maybe");
        assertEquals(ConsentType.UNKNOWN, privacy.getConsent());
        assertEquals("NPA", ((TTPLocalStorage) game.manager.getService(TTPLocalStorage.class)).getString("psdkLocalConsentMode"));
    }

    @Test
    public void ageGateHoldsConsentUntilTheAgeIsSet() throws Exception {
        server.answer = "{\"jurisdiction\":\"GDPR\",\"overrideConsentMode\":\"PA\"}";
        // MIXED audience with no age set makes the age gate hold the remote-config request.
        // Waiting for the ad id first shows the request is held by the gate and not by the missing
        // id.
        TTPPrivacySettings privacy = server.start(new TestGame(), "{}", "{\"store\":\"google\",\"audienceMode\":\"MIXED\"}");
        await("the ad id", () -> privacy.consentManager.adInfoReceived);
        assertTrue(privacy.shouldShowAgeGate());
        assertTrue(server.requests("/remote-config/").isEmpty());
        List<String> heard = new ArrayList<>();
        privacy.addListener((TTPIageSetListener) () -> heard.add("age"));

        // Age 10 notifies the listener once, marks the user under age, sets audience
        // MIXED_CHILDREN and releases the request with age "10".
        privacy.setAge(10);
        assertEquals(List.of("age"), heard);
        assertFalse(privacy.shouldShowAgeGate());
        assertTrue(privacy.isUnderAged());
        assertEquals(AudienceMode.MIXED_CHILDREN, privacy.getAudienceMode());
        await("the consent request", () -> server.requests("/remote-config/").size() == 1);
        assertEquals("10", server.requests("/remote-config/").get(0).getString("age"));
        PrivacyServer.awaitConsentProcess(privacy);
    }

    @Test
    public void privacySettingsFormActions() throws Exception {
        TTPPrivacySettings privacy = startWithPa(new TestGame(), GLOBAL);
        privacy.showPrivacySettings();
        TTPFormWebView form = privacy.consentManager.ttpConsentProvider.webView;
        await("the privacy form", form::isDisplayed);
        // The URL carries the current consent PA and the store google as query parameters.
        assertTrue(form.getUrl(), form.getUrl().endsWith("privacyForm/index.html?consentType=PA&store=google&ttPluginsVersion=5.8.0.467"));

        // click idles the main looper, so the NPA consent from the form is already applied when
        // checked.
        click(form, "[{\"type\":\"setConsent\",\"consentType\":\"NPA\"}]");
        assertEquals(ConsentType.NPA, privacy.getConsent());
        // forgetUser from the form sends forgetUser true and tells Unity OnForgetMe. close then
        // hides the form and sends OnPrivacySettingsPopUpClosed.
        click(form, "[{\"type\":\"forgetUser\"},{\"type\":\"close\"}]");
        await("the forget request", () -> server.requests("/privacy/rest/consent/user/forget").size() == 1);
        assertEquals(true, server.requests("/consent/user/forget").get(0).getBoolean("forgetUser"));
        assertTrue(TestGame.received("OnForgetMe"));
        assertTrue(TestGame.received("OnPrivacySettingsPopUpClosed"));
        assertFalse(form.isDisplayed());
    }

    @Test
    public void forgetUserFromCodeSendsTheForgetRequestWithANewClientId() throws Exception {
        TestGame game = new TestGame();
        TTPPrivacySettings privacy = startWithPa(game, GLOBAL);
        // The client id sent with the first remote-config request, compared below with the one in
        // the forget request.
        String clientId = server.requests("/remote-config/").get(0).getString("ttClientId");
        // Forgetting from code sends a new ttClientId and sets consent NPA, but, unlike the form's
        // action, sends no OnForgetMe.
        privacy.forgetUser();
        await("the forget request", () -> server.requests("/consent/user/forget").size() == 1);
        assertNotEquals(clientId, server.requests("/consent/user/forget").get(0).getString("ttClientId"));
        assertEquals(ConsentType.NPA, privacy.getConsent());
        assertFalse(TestGame.received("OnForgetMe"));
    }

    @Test
    public void aFailedConsentSendIsRetriedInTheNextSession() throws Exception {
        TestGame game = new TestGame();
        // sessionTime 1 makes a pause longer than 1 s (the 1100 ms sleep) start a new session on
        // resume, which resends.
        TTPPrivacySettings privacy = startWithPa(game, "{\"store\":\"google\",\"sessionTime\":1}");
        TTPLocalStorage storage = (TTPLocalStorage) game.manager.getService(TTPLocalStorage.class);
        // Status 500 makes the NPA send fail, and failedServerData is stored as true.
        server.status = 500;
        privacy.setConsent(ConsentType.NPA);
        await("the failed send", () -> storage.getBoolean("failedServerData", false));

        server.status = 200;
        game.controller.pause();
        Thread.sleep(1100);
        game.controller.resume();
        // The default of true means a missing key still counts as failed, so the wait ends only
        // when the flag is stored false.
        await("the resend", () -> !storage.getBoolean("failedServerData", true));
        // Two sends: the failed one and the retry.
        assertEquals(2, server.requests("/consent/user/set").size());
    }
}
