package com.caltavia.ttplugins.ads;

import static com.caltavia.ttplugins.ads.AdModules.config;
import static com.caltavia.ttplugins.ads.AdModules.idle;
import static com.caltavia.ttplugins.ads.AdModules.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.interfaces.RewardedInterstitials;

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
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        RewardedInterstitials rewardedInterstitials = game.manager.getRewardedInterstitials();
        assertEquals(List.of("{\"loaded\":true}"), received("OnRewardedInterstitialsReady"));
        assertTrue(rewardedInterstitials.isReady(false));

        assertTrue(rewardedInterstitials.show("level_end", false));
        idle();
        assertEquals(List.of(""), received("OnRewardedInterstitialsShown"));
        assertTrue(game.manager.onBackPressed());
        idle();
        JSONObject closed = new JSONObject(received("OnRewardedInterstitialsClosed").get(0));
        assertTrue(closed.getBoolean("shouldReward"));
        assertEquals("ri-unit", closed.getString("adUnitID"));
        assertEquals(0.008, closed.getDouble("revenue"), 1e-6);
        assertTrue("the next ad loads after the close", rewardedInterstitials.isReady(false));

        // The game's offer popup: the popup manager is told it shows and, declined, closes.
        AdModules ads = new AdModules(new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}")),
                config("rv-unit", "inter-unit"), new boolean[]{false, false});
        ads.rewardedInterstitials.popupShown();
        ads.rewardedInterstitials.popupCancelled();
        assertEquals(1, ads.calls("PopupMgr.onShow[rewardedInterstitialPopup]").size());
        assertEquals(1, ads.calls("PopupMgr.onClose[rewardedInterstitialPopup]").size());

        JSONObject noKey = config("rv-unit", "inter-unit")
                .put("rewardedInterstitials", new JSONObject().put("rewardedInterstitialsAdMobKey", ""));
        TestGame withoutKey = new TestGame().setup(noKey);
        idle();
        assertFalse(withoutKey.manager.getRewardedInterstitials().isReady(false));
        assertEquals(List.of("{\"loaded\":false}"), received("OnRewardedInterstitialsReady"));
    }

    @Test
    public void appOpenAdShowsOnAReturnFromBackgroundWhenThePopupManagerAllows() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
        AdModules ads = new AdModules(game, config("rv-unit", "inter-unit"), new boolean[]{false, false});
        game.controller.start().resume();
        idle();
        assertTrue("not at the start", ads.calls("PopupMgr.onRequestShow[openAds]").isEmpty());

        game.controller.pause().resume();
        idle();
        assertEquals(1, ads.calls("PopupMgr.onRequestShow[openAds]").size());
        assertEquals(1, ads.calls("PopupMgr.onShow[openAds, , admob-localcrosspromo]").size());
        assertEquals(1, ads.calls("PopupMgr.onDidShow[openAds]").size());
        assertTrue(TestGame.received("OnPopupShown"));
        assertTrue(game.manager.onBackPressed());
        idle();
        assertEquals(1, ads.calls("PopupMgr.onClose[openAds]").size());
        assertTrue(TestGame.received("OnPopupClosed"));

        // Another popup is showing: the popup manager declines.
        ads.popupAnswers.put("shouldShow", false);
        game.controller.pause().resume();
        idle();
        assertEquals(1, ads.calls("PopupMgr.onRequestShow[openAds]").size());
    }
}
