/*
 * Checks the banners' state machine directly, and through a running game, the rules built on it.
 * The machine takes SHOW, HIDE, PAUSE, RESUME, ENABLE and DISABLE actions, each tagged with a
 * source name. A disable or pause holds until every source that set it has lifted it. A show or
 * hide sent during a pause is kept as the state to return to, while one sent during a disable is
 * not. The game tests raise pauses through the PopupNotifier service and read the reported
 * heights, and one freezes Joda time to control when a reload is due.
 */
package com.caltavia.ttplugins.banners;

import static com.caltavia.ttplugins.banners.BannersJobsTest.awaitHeight;
import static com.caltavia.ttplugins.banners.BannersJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.banners.TTPBanners.BannersStateMachine;
import com.caltavia.ttplugins.banners.TTPBanners.BannersStateMachine.Action;
import com.caltavia.ttplugins.banners.TTPBanners.BannersStateMachine.State;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banners' state machine and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BannersRulesTest {

    @Test
    public void disabledUntilEverySourceEnablesAndEnableNeverShows() {
        BannersStateMachine machine = new BannersStateMachine();
        // Show and hide use the source name "NONE"; each returns the state the machine reaches.
        assertEquals(State.SHOWN, machine.processAction(Action.SHOW, "NONE"));
        assertEquals(State.DISABLED, machine.processAction(Action.DISABLE, "CONSENT"));
        machine.processAction(Action.DISABLE, "NO_ADS");
        machine.processAction(Action.PAUSE, "background");
        // A show while disabled leaves the state DISABLED.
        assertEquals(State.DISABLED, machine.processAction(Action.SHOW, "NONE"));
        // NO_ADS still holds, so enabling CONSENT alone is not enough.
        assertEquals(State.DISABLED, machine.processAction(Action.ENABLE, "CONSENT"));
        // The pause recorded while disabled is kept; the show intent is not.
        assertEquals(State.PAUSED_HIDDEN, machine.processAction(Action.ENABLE, "NO_ADS"));
        // The resume returns to HIDDEN because the earlier show was dropped by the disable.
        assertEquals(State.HIDDEN, machine.processAction(Action.RESUME, "background"));
    }

    @Test
    public void pausedUntilEverySourceResumesAndShowOrHideWhilePausedIsKept() {
        BannersStateMachine machine = new BannersStateMachine();
        machine.processAction(Action.SHOW, "NONE");
        assertEquals(State.PAUSED_SHOWN, machine.processAction(Action.PAUSE, "popup"));
        machine.processAction(Action.PAUSE, "background");
        // The background pause still holds after the popup resumes.
        assertEquals(State.PAUSED_SHOWN, machine.processAction(Action.RESUME, "popup"));
        // Resuming a source that never paused changes nothing.
        assertEquals(State.PAUSED_SHOWN, machine.processAction(Action.RESUME, "other"));
        // A hide during the pause switches the remembered state without ending the pause.
        assertEquals(State.PAUSED_HIDDEN, machine.processAction(Action.HIDE, "NONE"));
        assertEquals(State.PAUSED_SHOWN, machine.processAction(Action.SHOW, "NONE"));
        // Only when the last pausing source resumes is the remembered state applied.
        assertEquals(State.SHOWN, machine.processAction(Action.RESUME, "background"));
    }

    @Test
    public void aShowOrHideDuringAPauseTakesEffectOnResumeAndOnlyTheLastSourceResumes() throws Exception {
        TestGame game = start(new JSONObject().put("bannersAdMobKey", "banner-unit"), new JSONObject());
        Banners banners = game.manager.getBanners();
        assertTrue(banners.show());
        awaitHeight("50");
        // The pauses come through the same notifier service the popups use.
        PopupNotifier popups = (PopupNotifier) game.manager.getService(PopupNotifier.class);
        popups.requestPopupAction(PopupNotifier.Action.PAUSE, "first");
        awaitHeight("0");
        popups.requestPopupAction(PopupNotifier.Action.PAUSE, "second");
        // Refused while paused, yet remembered.
        assertFalse(banners.hide());
        assertFalse(banners.show());
        popups.requestPopupAction(PopupNotifier.Action.RESUME, "first");
        BannersJobsTest.idle();
        // The height is still 0 because "second" is still pausing the banners.
        assertEquals(0, banners.getAdHeight());
        popups.requestPopupAction(PopupNotifier.Action.RESUME, "second");
        awaitHeight("50");
        assertEquals(50, banners.getAdHeight());

        // Hidden during a pause, the banners stay hidden after it.
        popups.requestPopupAction(PopupNotifier.Action.PAUSE, "first");
        awaitHeight("0");
        assertFalse(banners.hide());
        // Counts the reports before the resume so the test can check that none is added.
        int reports = BannersJobsTest.received("OnBannersStatusChange").size();
        popups.requestPopupAction(PopupNotifier.Action.RESUME, "first");
        BannersJobsTest.idle();
        // The banners stay hidden, so the resume sends no status report.
        assertEquals(reports, BannersJobsTest.received("OnBannersStatusChange").size());
        assertEquals(0, banners.getAdHeight());
        assertTrue(banners.show());
        awaitHeight("50");
    }

    @Test
    public void theLoadedAdMobBannerTakesOverFromHouseAdsAndWithoutEitherNothingShows() throws Exception {
        TestGame game = start(new JSONObject().put("bannersAdMobKey", "banner-unit"), new JSONObject());
        TTPBanners banners = (TTPBanners) game.manager.getBanners();
        BannersJobsTest.await(() -> banners.manager.houseAdsProvider.loaded);
        assertTrue(banners.show());
        // Although house ads loaded first, the TYPE_ADMOB provider and its ad view take over the
        // layout.
        BannersJobsTest.await(() -> banners.manager.providerType == BannersManager.TYPE_ADMOB
                && banners.bannerLayout.getChildCount() == 1
                && banners.bannerLayout.getChildAt(0) == banners.bannersAdProvider.getAdView());

        // With an empty key and house ads disabled, no provider can fill the banner.
        TestGame none = start(new JSONObject().put("bannersAdMobKey", "").put("houseAdsDisabled", true), new JSONObject());
        TTPBanners nothing = (TTPBanners) none.manager.getBanners();
        BannersJobsTest.await(() -> nothing.manager.houseAdsProvider.loaded);
        assertTrue(nothing.show());
        // There is no condition to await, so the test sleeps, drains the looper, then checks that
        // nothing appeared.
        Thread.sleep(100);
        BannersJobsTest.idle();
        assertEquals(BannersManager.TYPE_NONE, nothing.manager.providerType);
        assertEquals(0, nothing.bannerLayout.getChildCount());
    }

    @Test
    public void aShowDuringAPauseThatBeganHiddenRequestsABannerAtOnceOnResume() throws Exception {
        long now = System.currentTimeMillis();
        // The clock is frozen, so time moves only through the explicit steps below.
        DateTimeUtils.setCurrentMillisFixed(now);
        try {
            TestGame game = start(new JSONObject().put("bannersAdMobKey", "banner-unit"), new JSONObject());
            Banners banners = game.manager.getBanners();
            PopupNotifier popups = (PopupNotifier) game.manager.getService(PopupNotifier.class);
            assertTrue(banners.show());
            // Exactly one impression is recorded before the pauses.
            BannersJobsTest.await(() -> BannersJobsTest.received("OnBannersILRD").size() == 1);
            // A pause while shown, a second into the 30 s interval.
            DateTimeUtils.setCurrentMillisFixed(now + 1000);
            popups.requestPopupAction(PopupNotifier.Action.PAUSE, "first");
            // The clock stands only 2000 ms past the first load, so a reload is not due by time
            // alone.
            DateTimeUtils.setCurrentMillisFixed(now + 2000);
            popups.requestPopupAction(PopupNotifier.Action.RESUME, "first");
            // Hidden, paused while hidden and shown during that pause: the resume requests at once.
            assertTrue(banners.hide());
            popups.requestPopupAction(PopupNotifier.Action.PAUSE, "second");
            assertFalse(banners.show());
            popups.requestPopupAction(PopupNotifier.Action.RESUME, "second");
            // The second impression arrives with the clock still frozen, which proves the resume
            // requested a banner immediately.
            BannersJobsTest.await(() -> BannersJobsTest.received("OnBannersILRD").size() == 2);
            banners.hide();
        } finally {
            // The system clock is restored even if an assertion fails.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
