/*
 * Tests the rewarded interstitial and app-open modules of a TestGame set up with
 * AdsTestSupport.config under Robolectric. The rewarded interstitial loads, shows, rewards and
 * reports its unit and revenue on close. It also holds other popups through the popup manager
 * while its offer popup is up, and reports not ready when its key is empty. The app-open ad is
 * shown by the popup manager on a pause and resume, but not on the first start or while another
 * popup is showing. idle() runs the main looper after each step, and back presses close the ads.
 */
package com.caltavia.ttplugins.ads;

import static com.caltavia.ttplugins.ads.AdsTestSupport.config;
import static com.caltavia.ttplugins.ads.AdsTestSupport.idle;
import static com.caltavia.ttplugins.ads.AdsTestSupport.popupsMgr;
import static com.caltavia.ttplugins.ads.AdsTestSupport.received;
import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_INTERSTITIAL;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_ALREADY_SHOWING;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.SHOULD_SHOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.RewardedInterstitials;
import com.caltavia.ttplugins.popupmgr.TTPPopupsMgrImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The jobs of the rewarded interstitial and app-open modules, from setup. */
@RunWith(RobolectricTestRunner.class)
public class RewardedInterstitialsAndOpenAdsTest {

    @Test
    public void rewardedInterstitialShowsRewardsAndClosesWithItsIlrd() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit").put("popupsMgr", popupsMgr("{}")));
        idle();
        RewardedInterstitials rewardedInterstitials = game.manager.getRewardedInterstitials();
        // The single ready report comes from the load done during setup with the "ri-unit" key.
        assertEquals(List.of("{\"loaded\":true}"), received("OnRewardedInterstitialsReady"));
        assertTrue(rewardedInterstitials.isReady(false));

        assertTrue(rewardedInterstitials.show("level_end", false));
        idle();
        // The shown message carries an empty payload.
        assertEquals(List.of(""), received("OnRewardedInterstitialsShown"));
        assertTrue(game.manager.onBackPressed());
        idle();
        // The close payload carries the reward flag together with impression-level data: the unit
        // id and the revenue, compared to within 1e-6.
        JSONObject closed = new JSONObject(received("OnRewardedInterstitialsClosed").get(0));
        assertTrue(closed.getBoolean("shouldReward"));
        assertEquals("ri-unit", closed.getString("adUnitID"));
        assertEquals(0.008, closed.getDouble("revenue"), 1e-6);
        // A new load starts after the close, so the module is ready again without another setup.
        assertTrue("the next ad loads after the close", rewardedInterstitials.isReady(false));

        // The game's offer popup: while it shows, the popup manager holds other popups but lets the
        // rewarded interstitial through; declined, it closes.
        PopupMgr popups = game.manager.getPopUpMgr();
        // popupShown makes the popup manager treat a popup as showing, so an interstitial at
        // "level_end" gets DECLINED_ALREADY_SHOWING while the rewarded interstitial stays ready.
        rewardedInterstitials.popupShown();
        assertEquals(DECLINED_ALREADY_SHOWING, popups.shouldShowStatus(TTP_INTERSTITIAL, "level_end"));
        assertTrue(rewardedInterstitials.isReady(false));
        // popupCancelled releases that hold, and the same interstitial request becomes SHOULD_SHOW
        // again.
        rewardedInterstitials.popupCancelled();
        assertEquals(SHOULD_SHOW, popups.shouldShowStatus(TTP_INTERSTITIAL, "level_end"));

        // Replacing the whole rewardedInterstitials section with an empty key leaves the module
        // with no unit to load.
        JSONObject noKey = config("rv-unit", "inter-unit")
                .put("rewardedInterstitials", new JSONObject().put("rewardedInterstitialsAdMobKey", ""));
        TestGame withoutKey = new TestGame().setup(noKey);
        idle();
        assertFalse(withoutKey.manager.getRewardedInterstitials().isReady(false));
        // The module then reports a single not-ready payload at setup.
        assertEquals(List.of("{\"loaded\":false}"), received("OnRewardedInterstitialsReady"));
    }

    /**
     * The popup rules enable the app-open ad on a return from background, and
     * popupsIntervalsBySession is given for session "1".
     */
    @Test
    public void appOpenAdShowsOnAReturnFromBackgroundWhenThePopupManagerAllows() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit").put("popupsMgr",
                popupsMgr("{\"appOpenBackFromBackground\":true,\"popupsIntervalsBySession\":{\"1\":[0]}}")));
        TTPPopupsMgrImpl popups = (TTPPopupsMgrImpl) game.manager.getPopUpMgr();
        // The first start and resume are the launch, not a return from background, so no popup
        // shows.
        game.controller.start().resume();
        idle();
        assertFalse("not at the start", TestGame.received("OnPopupShown"));

        // A pause followed by a resume counts as a return from background, and the popup manager
        // shows the app-open ad as its current source.
        game.controller.pause().resume();
        idle();
        assertEquals(TTPsourceType.TTP_OPENADS, popups.currentlyShowingSource);
        assertEquals(1, received("OnPopupShown").size());
        assertTrue(game.manager.onBackPressed());
        idle();
        assertTrue(TestGame.received("OnPopupClosed"));
        // popupCounter rises to 1 after the app-open ad closes, so these ads count toward the
        // popup rules.
        assertEquals("the popup manager counts it", 1, popups.popupCounter);

        // Another popup is showing: the popup manager declines.
        assertTrue(game.manager.getInterstitials().show("level_end"));
        idle();
        game.controller.pause().resume();
        idle();
        assertEquals(TTPsourceType.TTP_INTERSTITIAL, popups.currentlyShowingSource);
        assertEquals(2, received("OnPopupShown").size());
    }
}
