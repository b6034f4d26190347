package com.caltavia.ttplugins.ads;

import static com.caltavia.ttplugins.ads.AdModules.config;
import static com.caltavia.ttplugins.ads.AdModules.idle;
import static com.caltavia.ttplugins.ads.AdModules.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;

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

    private static final String READY = "{\"loaded\":true,\"location\":\"%s\"}";
    private static final String NOT_READY = "{\"loaded\":false,\"location\":\"%s\"}";

    @Test
    public void backfillModeDecidesWhetherAndWhenTheInterstitialStandsIn() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));

        AdModules normal = new AdModules(game, config("", "inter-unit"), new boolean[]{false, false});
        assertFalse(normal.rewardedAds.isReady("shop"));
        assertFalse(normal.rewardedAds.show("shop"));

        // Max value: the interstitial plays while it earned more than the rewarded ad.
        AdModules maxValue = new AdModules(game, config("rv-unit", "inter-unit"), new boolean[]{false, true});
        maxValue.rewardedAds.onInterRevenueReceived(0.02);
        maxValue.rewardedAds.onAdRevenueReceived(0.01);
        assertTrue(maxValue.rewardedAds.show("shop"));
        idle();
        assertTrue(maxValue.interstitials.isViewVisible());
        game.manager.onBackPressed();
        idle();
        // That impression earned 0.004, less than 0.01: the rewarded ad plays.
        assertTrue(maxValue.rewardedAds.show("shop"));
        idle();
        assertTrue(maxValue.rewardedAds.isViewVisible());
        assertFalse(maxValue.interstitials.isViewVisible());
    }

    @Test
    public void theWaterfallsOfTheConfigurationServeWhenTheKeysAreEmpty() throws Exception {
        JSONObject configuration = config("", "");
        configuration.put("additionalConfig", new JSONObject()
                .put("rewardedAdsWaterfall", new JSONArray().put("").put("rv-tier"))
                .put("interstitialWaterfall", new JSONArray().put("inter-tier")));
        TestGame game = new TestGame().setup(configuration);
        idle();
        assertEquals(List.of("{\"loaded\":true}"), received("OnInterstitialLoaded"));
        RewardedAds rewardedAds = game.manager.getRewardedAds();
        assertTrue(rewardedAds.show("default"));
        idle();
        game.manager.onBackPressed();
        idle();
        List<String> closed = received("OnRewardedAdsClosed");
        assertEquals("rv-tier", new JSONObject(closed.get(closed.size() - 1)).getString("adUnitID"));
    }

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

    @Test
    public void aShowThatFailsClosesWithoutRewardAndIsNotReady() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        // The house interstitial can cache no video: it has nothing to play.
        File videos = new File(game.activity.getCacheDir(), "houseads/videos");
        videos.getParentFile().mkdirs();
        assertTrue(videos.createNewFile());

        assertTrue(game.manager.getRewardedAds().show("default"));
        idle();
        assertEquals(List.of("{\"shouldReward\":false}", "{\"shouldReward\":false}"), received("OnRewardedAdsClosed"));
        assertTrue(received("OnRewardedAdsReady").contains(String.format(NOT_READY, "default")));
        assertTrue(received("OnRewardedAdsShown").isEmpty());
    }
}
