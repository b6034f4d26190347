/*
 * Tests, under Robolectric, the rules the rewarded ad service follows once a TestGame is set up
 * from the JSON built by AdsTestSupport.config. The rules covered are whether the interstitial
 * stands in for the rewarded ad, the fallback to waterfall unit ids when the keys are empty, and
 * which ready and not-ready payloads Unity receives. Each test sets up a game and runs the main
 * looper with idle() so posted work finishes. It then drives show and onBackPressed and reads the
 * Unity payloads back with received().
 */
package com.caltavia.ttplugins.ads;

import static com.caltavia.ttplugins.ads.AdsTestSupport.config;
import static com.caltavia.ttplugins.ads.AdsTestSupport.idle;
import static com.caltavia.ttplugins.ads.AdsTestSupport.popupsMgr;
import static com.caltavia.ttplugins.ads.AdsTestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.rewardedads.TTPRewardedAdsServiceImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The rules the ad jobs rest on: backfill mode choice, waterfall, ready and not-ready reports. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

    /**
     * Templates of the exact OnRewardedAdsReady payload, filled with a location through
     * String.format.
     */
    private static final String READY = "{\"loaded\":true,\"location\":\"%s\"}";
    private static final String NOT_READY = "{\"loaded\":false,\"location\":\"%s\"}";

    /**
     * With an empty rewarded key and popup rules that set no backfill mode, the rewarded service
     * reports not ready and show returns false, even though an interstitial unit is configured.
     */
    @Test
    public void backfillModeDecidesWhetherAndWhenTheInterstitialStandsIn() throws Exception {
        TestGame normal = new TestGame().setup(config("", "inter-unit").put("popupsMgr", popupsMgr("{}")));
        idle();
        assertFalse(normal.manager.getRewardedAds().isReady("shop"));
        assertFalse(normal.manager.getRewardedAds().show("shop"));

        // Max value (the popup manager's rule): the interstitial plays while it earned more than the rewarded ad.
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit").put("popupsMgr", popupsMgr("{\"rvInterMaxValue\":true}")));
        // Each show posts its work to the main looper, so idle() must run before visibility is
        // checked.
        idle();
        TTPRewardedAdsServiceImpl rewardedAds = (TTPRewardedAdsServiceImpl) game.manager.getRewardedAds();
        // Interstitial revenue 0.02 is above rewarded revenue 0.01, so under rvInterMaxValue the
        // next rewarded show plays the interstitial.
        rewardedAds.onInterRevenueReceived(0.02);
        rewardedAds.onAdRevenueReceived(0.01);
        assertTrue(rewardedAds.show("shop"));
        idle();
        assertTrue(game.manager.getInterstitials().isViewVisible());
        // Closing the interstitial with back makes its earnings the interstitial figure that is
        // compared with the rewarded one on the next show.
        game.manager.onBackPressed();
        idle();
        // That impression earned 0.004, less than 0.01: the rewarded ad plays.
        assertTrue(rewardedAds.show("shop"));
        idle();
        // The rewarded view shows and the interstitial view does not, so only one of the two plays
        // per show.
        assertTrue(rewardedAds.isViewVisible());
        assertFalse(game.manager.getInterstitials().isViewVisible());
    }

    /**
     * Both AdMob keys are empty, so units come only from the waterfall arrays in additionalConfig;
     * the rewarded waterfall starts with an empty entry, and the close payload below shows that
     * "rv-tier" serves instead.
     */
    @Test
    public void theWaterfallsOfTheConfigurationServeWhenTheKeysAreEmpty() throws Exception {
        JSONObject configuration = config("", "");
        configuration.put("additionalConfig", new JSONObject()
                .put("rewardedAdsWaterfall", new JSONArray().put("").put("rv-tier"))
                .put("interstitialWaterfall", new JSONArray().put("inter-tier")));
        TestGame game = new TestGame().setup(configuration);
        idle();
        // The interstitial loads from its waterfall's single entry, and one loaded report reaches
        // Unity.
        assertEquals(List.of("{\"loaded\":true}"), received("OnInterstitialLoaded"));
        RewardedAds rewardedAds = game.manager.getRewardedAds();
        assertTrue(rewardedAds.show("default"));
        idle();
        game.manager.onBackPressed();
        idle();
        List<String> closed = received("OnRewardedAdsClosed");
        // Only the last close message is read, and its adUnitID names the unit that actually
        // played.
        assertEquals("rv-tier", new JSONObject(closed.get(closed.size() - 1)).getString("adUnitID"));
    }

    /**
     * After show, the last ready report marks only the shown location as not ready; after the
     * close and the next load, ready reports follow for "default" and then "shop", in that order.
     */
    @Test
    public void aShownAdIsNotReadyForItsLocationAndTheNextIsReadyForEveryLocation() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        RewardedAds rewardedAds = game.manager.getRewardedAds();
        assertTrue(rewardedAds.isReady("default"));
        assertTrue(rewardedAds.isReady("shop"));
        assertTrue(rewardedAds.show("shop"));
        idle();
        List<String> ready = received("OnRewardedAdsReady");
        assertEquals(String.format(NOT_READY, "shop"), ready.get(ready.size() - 1));

        game.manager.onBackPressed();
        idle();
        ready = received("OnRewardedAdsReady");
        assertEquals(List.of(String.format(READY, "default"), String.format(READY, "shop")),
                ready.subList(ready.size() - 2, ready.size()));
    }

    /**
     * A plain file created where the house ads keep their videos directory leaves the house
     * interstitial with no video to cache.
     */
    @Test
    public void aShowThatFailsClosesWithoutRewardAndIsNotReady() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        // The house interstitial can cache no video: it has nothing to play.
        File videos = new File(game.activity.getCacheDir(), "houseads/videos");
        videos.getParentFile().mkdirs();
        assertTrue(videos.createNewFile());

        // show still returns true, but the failure ends in two close payloads without reward, a
        // not-ready report for the location and no shown message.
        assertTrue(game.manager.getRewardedAds().show("default"));
        idle();
        assertEquals(List.of("{\"shouldReward\":false}", "{\"shouldReward\":false}"), received("OnRewardedAdsClosed"));
        assertTrue(received("OnRewardedAdsReady").contains(String.format(NOT_READY, "default")));
        assertTrue(received("OnRewardedAdsShown").isEmpty());
    }
}
