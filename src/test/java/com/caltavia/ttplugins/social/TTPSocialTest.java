/*
 * Robolectric tests of the social sign-in, achievement and leaderboard flows, driven through
 * TestGame. Each test builds a game from CONFIG, and for the privacy cases from a local HTTP
 * server's consent answers, then calls the Social service and plays the sign-in screen's part
 * through answerSignIn. After each call, idle() runs the main looper's queued work before the
 * outcome is asserted. Outcomes are read from the messages counted by count(), from the intents
 * Robolectric records as started, and from the play-games and TTPSocial shared preferences.
 * Separate starts in one test share a run, so a sign-out or sign-in by one start is seen by the
 * others.
 */
package com.caltavia.ttplugins.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.activities.TTPEmptyActivity;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.google.android.gms.common.api.Status;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TTPSocialTest {

    /**
     * Two achievements and one leaderboard, each pairing the id the game uses (gameId) with its
     * Google id; the tests call them by either id and check which one each method accepts.
     */
    private static final String CONFIG = "{\"additionalConfig\":{},\"social\":{"
            + "\"achievements\":[{\"gameId\":\"collector\",\"googleId\":\"CgkI_collector\",\"description\":\"Collect coins\"},"
            + "{\"gameId\":\"winner\",\"googleId\":\"CgkI_winner\",\"description\":\"Win\"}],"
            + "\"leaderboards\":[{\"gameId\":\"high\",\"googleId\":\"CgkI_high\"}]}}";
    /**
     * The account name that signedIn() returns from the sign-in screen; every play-games
     * preference key read by the asserts begins with it.
     */
    private static final String PLAYER = "player@example.com";

    /**
     * Builds a game from CONFIG alone, with no privacy settings or audience, and takes its
     * activity through start and resume before any Social call.
     */
    private static TestGame start() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject(CONFIG));
        game.controller.start().resume();
        return game;
    }

    /** A privacy server on this machine: every answer waits for the latch; the remote config gives consent (PA). */
    private static HttpServer privacyServer(CountDownLatch answer) throws IOException {
        // Port 0 lets the system pick a free port; startWithPrivacy reads it back from
        // getAddress() to build serverDomain.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Each exchange blocks this server thread until the latch opens, so the game sees
                // no consent until the test counts down; a latch of 0 answers at once.
                answer.await();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the request still gets its answer below.
                Thread.currentThread().interrupt();
            }
            // Only paths containing /remote-config/ get the consent body; every other request gets
            // an empty JSON object.
            byte[] body = (exchange.getRequestURI().getPath().contains("/remote-config/")
                    ? "{\"jurisdiction\":\"GDPR\",\"overrideConsentMode\":\"PA\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count of the body that is written next, not
            // the string's character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Setup with the social, popupsMgr and privacySettings sections (that server, this audience), then the first resume. */
    private static TestGame startWithPrivacy(HttpServer server, String audienceMode) throws Exception {
        // serverDomain is built from the bound server's port, so the server must be started before
        // the game is set up; popupsMgr has only a Default country with no settings.
        TestGame game = new TestGame().setup(new JSONObject(CONFIG)
                .put("global", new JSONObject().put("store", "google").put("audienceMode", audienceMode))
                .put("popupsMgr", new JSONObject("{\"byCountry\":{\"Default\":{}}}"))
                .put("privacySettings", new JSONObject().put("serverDomain", "http://127.0.0.1:" + server.getAddress().getPort())));
        game.controller.start().resume();
        return game;
    }

    private static Intent signedIn() {
        // The tests treat this account-name extra as a successful sign-in answer; a failed answer
        // carries a googleSignInStatus extra instead.
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, PLAYER);
    }

    /** Does the sign-in screen's part: runs the empty activity the library opened and answers its request. */
    private static void answerSignIn(TestGame game, Intent answer) {
        // The library starts the empty activity from the game's activity; that recorded intent is
        // then used to build the activity, as the system would.
        Intent started = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(TTPEmptyActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the empty activity through create, start and resume, and the asserts
        // expect it to have started the Google sign-in for result by then.
        TTPEmptyActivity empty = Robolectric.buildActivity(TTPEmptyActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(empty).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
        shadowOf(empty).clearNextStartedActivities();
        // The result code is RESULT_OK for every answer, success or not; only the extras tell them
        // apart, and the empty activity must finish once it has passed the result on.
        shadowOf(empty).receiveResult(request.intent, Activity.RESULT_OK, answer);
        assertTrue(empty.isFinishing());
        idle();
    }

    private static TestGame signedInGame() throws Exception {
        TestGame game = start();
        // An interactive sign-in answered with PLAYER's account, so every test using this helper
        // starts signed in.
        game.manager.getSocial().signIn(true);
        answerSignIn(game, signedIn());
        return game;
    }

    private static void idle() {
        // Runs every task queued on the main looper; the tests call it after each library call
        // whose effects they check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long count(String method) {
        // Counts each received message containing ".method(", so repeats of one callback are
        // counted one by one.
        return TestGame.messages().stream().filter(m -> m.contains("." + method + "(")).count();
    }

    private static SharedPreferences playGames(TestGame game) {
        // The asserts read steps, unlocks and scores back from here under keys of the form
        // player:googleId:field.
        return game.activity.getSharedPreferences("play-games", Context.MODE_PRIVATE);
    }

    @Test
    public void interactiveSignInWaitsForConsentAndThePopupManagerThenCancelAndLaterSilentSignIn() throws Exception {
        // One count: the privacy server holds every answer until the countDown below, keeping the
        // consent unknown while the first sign-in is asked for.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = privacyServer(answer);
        try {
            TestGame game = startWithPrivacy(server, "NON_CHILDREN");
            Social social = game.manager.getSocial();

            // No consent yet, then the game's own popup shows: the sign-in waits for both.
            social.signIn(true);
            // With consent still unknown, signIn(true) reports one failure at once, yet the screen
            // opens later, once consent has arrived and the popup has closed.
            assertEquals(1, count("OnSocialSignInFail"));
            game.manager.getPopUpMgr().onShow("rateus");
            answer.countDown();
            // Polls for up to ten seconds, idling the main looper every 20 ms so the consent reply
            // can be delivered on it; on timeout the loop just ends and the consent assert below
            // fails.
            long end = System.currentTimeMillis() + 10_000;
            while (!TestGame.received("OnConsentUpdate") && System.currentTimeMillis() < end) { // after the listeners
                Thread.sleep(20);
                idle();
            }
            assertEquals(ConsentType.PA, game.manager.getPrivacySettings().getConsent());
            idle();
            // Consent is given by now, but the rateus popup is still open, so no sign-in screen
            // may be started yet.
            assertNull(shadowOf(game.activity).getNextStartedActivity());
            game.manager.getPopUpMgr().onClose("rateus");
            // Closing the popup lets the waiting sign-in start; this answer carries a failed
            // status, which the asserts expect to count as a second failure and to store the
            // cancel flag.
            answerSignIn(game, new Intent().putExtra("googleSignInStatus", new Status(12501)));
            assertEquals(2, count("OnSocialSignInFail"));
            assertTrue(game.activity.getSharedPreferences("TTPSocial", Context.MODE_PRIVATE)
                    .getBoolean("shared_prefs_signin_canceled", false));

            // The silent sign-in fails (none succeeded yet) and, as the player cancelled, opens no screen.
            social.signIn(false);
            idle();
            assertNull(shadowOf(game.activity).getNextStartedActivity());
            assertEquals(3, count("OnSocialSignInFail"));

            // An interactive sign-in still opens the screen despite the stored cancel, and its
            // success is the first success sent.
            social.signIn(true);
            answerSignIn(game, signedIn());
            assertTrue(social.isSignedIn());
            assertEquals(1, count("OnSocialSignInSuccess"));
        } finally {
            server.stop(0);
        }

        // Next start in the same run: the silent sign-in succeeds without a screen.
        TestGame next = start();
        next.manager.getSocial().signIn(false);
        idle();
        assertNull(shadowOf(next.activity).getNextStartedActivity());
        assertTrue(next.manager.getSocial().isSignedIn());
        // Exactly one success is expected, so the count covers only the messages received since
        // the new start.
        assertEquals(1, count("OnSocialSignInSuccess"));
    }

    @Test
    public void theSignInActivityRecreatedOnRotationWaitsForItsFlowInsteadOfStartingAnother() throws Exception {
        TestGame game = start();
        game.manager.getSocial().signIn(true);
        // Builds the empty activity from the intent the game started, without answering it, so the
        // flow is still open when the activity is recreated.
        ActivityController<TTPEmptyActivity> empty =
                Robolectric.buildActivity(TTPEmptyActivity.class, shadowOf(game.activity).getNextStartedActivity()).setup();
        // The first request is kept: after recreate, the answer is delivered to the new instance
        // with this original intent.
        ShadowActivity.IntentForResult request = shadowOf(empty.get()).getNextStartedActivityForResult();
        empty.recreate();
        // Drains every request the recreated instance started; none may be a second Google
        // sign-in.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(empty.get()).getNextStartedActivityForResult()) != null; ) {
            assertFalse(next.intent.toString(), "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(next.intent.getAction()));
        }
        // While its answer is still pending, the recreated activity must not finish.
        assertFalse(empty.get().isFinishing());
        shadowOf(empty.get()).receiveResult(request.intent, Activity.RESULT_OK, signedIn());
        idle();
        assertTrue(game.manager.getSocial().isSignedIn());
    }

    @Test
    public void signOutEndsTheSessionAndClearsTheCancel() throws Exception {
        TestGame game = signedInGame();
        Social social = game.manager.getSocial();
        // Stores a cancel before signing out, so the screen opened below proves that signOut
        // removed it.
        game.activity.getSharedPreferences("TTPSocial", Context.MODE_PRIVATE).edit()
                .putBoolean("shared_prefs_signin_canceled", true).apply();

        social.signOut();
        idle();
        assertTrue(TestGame.received("OnSocialSignOut"));
        assertFalse(social.isSignedIn());

        // Signed out and no cancel stored: the failing silent sign-in opens the sign-in screen.
        social.signIn(false);
        idle();
        answerSignIn(game, signedIn());
        assertTrue(social.isSignedIn());
    }

    @Test
    public void achievementsReportProgressAndShow() throws Exception {
        TestGame game = signedInGame();
        TTPSocial social = (TTPSocial) game.manager.getSocial();

        // Both a game id and a Google id are accepted; the asserts expect 50 to store 5 steps
        // without unlocking, and 100 to unlock.
        social.reportProgress("collector", 50);
        social.reportProgress("CgkI_winner", 100);
        assertEquals(5, playGames(game).getInt(PLAYER + ":CgkI_collector:steps", 0));
        assertTrue(playGames(game).getBoolean(PLAYER + ":CgkI_winner:unlocked", false));
        assertFalse(playGames(game).getBoolean(PLAYER + ":CgkI_collector:unlocked", false));

        // Info is looked up by game id only: it gives the config entry as JSON, while the Google
        // id gives an empty string.
        assertEquals(new JSONObject("{\"description\":\"Collect coins\",\"googleId\":\"CgkI_collector\",\"gameId\":\"collector\"}").toString(),
                new JSONObject(social.getAchievementInfo("collector")).toString());
        assertEquals("", social.getAchievementInfo("CgkI_collector"));
        // Both configured achievements are listed.
        assertEquals(2, new JSONArray(social.getAllAchievements()).length());

        social.showAchievements();
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
        // The achievements screen is started for result straight from the game's activity, with no
        // empty activity in between.
        assertEquals(9002, shown.requestCode);

        // Signed out: showing signs in first, then opens the screen.
        social.signOut();
        idle();
        social.showAchievements();
        // Signed out, showAchievements first goes through the empty activity's sign-in; once that
        // is answered, the achievements screen opens from the game's activity.
        answerSignIn(game, signedIn());
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(game.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void incrementalProgressIsCountedFromTheStepsReached() throws Exception {
        TestGame game = signedInGame();
        Social social = game.manager.getSocial();

        social.reportProgress("collector", 50);
        social.reportProgress("collector", 30);
        social.reportProgress("collector", 60);
        // After 50, 30 and 60 the expected count is 6, matching the highest report (60 gives 6, as
        // 50 gave 5) and not the sum of all three.
        assertEquals(6, playGames(game).getInt(PLAYER + ":CgkI_collector:steps", 0));
        social.reportProgress("collector", 100);
        assertTrue(playGames(game).getBoolean(PLAYER + ":CgkI_collector:unlocked", false));
    }

    @Test
    public void aSessionEndedElsewhereAsksForSignInAgainUnlessCancelled() throws Exception {
        TestGame game = signedInGame();
        Social social = game.manager.getSocial();
        start().manager.getSocial().signOut(); // another start in this run; it clears what Unity received
        idle();

        // The first game's social was signed out by another start, so showing a leaderboard asks
        // it to sign in again through the screen.
        social.showLeaderboard("high");
        idle();
        answerSignIn(game, signedIn());
        assertEquals(1, count("OnSocialSignInSuccess"));

        start().manager.getSocial().signOut();
        idle();
        game.activity.getSharedPreferences("TTPSocial", Context.MODE_PRIVATE).edit()
                .putBoolean("shared_prefs_signin_canceled", true).apply();
        // With the cancel stored, the same situation opens no screen and fails once instead.
        social.showAchievements();
        idle();
        assertNull(shadowOf(game.activity).getNextStartedActivity());
        assertEquals(1, count("OnSocialSignInFail"));
    }

    @Test
    public void leaderboardsTakeScoresAndShow() throws Exception {
        TestGame game = signedInGame();
        Social social = game.manager.getSocial();

        // Scores may name the game id or the Google id; after 120 and then 90, the stored score
        // stays at 120, the higher one.
        social.setPlayerScore(120, "high");
        social.setPlayerScore(90, "CgkI_high");
        assertEquals(120, playGames(game).getLong(PLAYER + ":CgkI_high:score", 0));

        social.showLeaderboard("high");
        idle();
        Intent one = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", one.getAction());
        assertEquals("CgkI_high", one.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

        // An id that is not in the config opens the general leaderboards screen rather than a
        // single board.
        social.showLeaderboard("unknown");
        idle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS",
                shadowOf(game.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void enabledFollowsTheAudience() throws Exception {
        // CONFIG alone sets no audienceMode, and with it the service is enabled and the sign-in
        // button is shown.
        TestGame game = start();
        GooglePlayGames playGames = (GooglePlayGames) game.manager.getService(GooglePlayGames.class);
        assertTrue(playGames.enabled());
        assertTrue(game.manager.getSocial().shouldShowSignInButton());

        // The privacy settings give the audience: the game's mode and, in a mixed one, the player's age.
        HttpServer server = privacyServer(new CountDownLatch(0));
        try {
            TestGame children = startWithPrivacy(server, "CHILDREN");
            assertFalse(((GooglePlayGames) children.manager.getService(GooglePlayGames.class)).enabled());
            assertFalse(children.manager.getSocial().shouldShowSignInButton());
            // With the service disabled, signIn(true) fails once and starts no screen.
            children.manager.getSocial().signIn(true);
            assertEquals(1, count("OnSocialSignInFail"));
            assertNull(shadowOf(children.activity).getNextStartedActivity());

            TestGame mixed = startWithPrivacy(server, "MIXED");
            GooglePlayGames mixedPlayGames = (GooglePlayGames) mixed.manager.getService(GooglePlayGames.class);
            // In MIXED the service stays off until an age is set; an age of 10 keeps it off, while
            // 30 turns it on.
            assertFalse("age unknown", mixedPlayGames.enabled());
            mixed.manager.getPrivacySettings().setAge(10);
            assertFalse(mixedPlayGames.enabled());
            mixed.manager.getPrivacySettings().setAge(30);
            assertTrue(mixedPlayGames.enabled());
            assertTrue(mixed.manager.getSocial().shouldShowSignInButton());
        } finally {
            server.stop(0);
        }
    }
}
