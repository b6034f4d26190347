package com.caltavia.ttplugins.ads;

import static com.caltavia.ttplugins.ads.AdModules.config;
import static com.caltavia.ttplugins.ads.AdModules.idle;
import static com.caltavia.ttplugins.ads.AdModules.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.R;
import com.caltavia.ttplugins.core.common.houseinterstitial.HouseInterstitialView;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Each job of the ads part, from setup. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    private static final String NO_AD_SECTIONS = "{\"additionalConfig\":{}}";

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    public void rewardedAdIsReadyShowsAndRewardsWithItsIlrdAndAnEmptyKeyIsNotReady() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        RewardedAds rewardedAds = game.manager.getRewardedAds();
        assertTrue(received("OnRewardedAdsReady").contains("{\"loaded\":true,\"location\":\"default\"}"));
        assertTrue(rewardedAds.isReady("default"));

        assertTrue(rewardedAds.show("default"));
        idle();
        assertTrue(rewardedAds.isViewVisible());
        assertEquals(List.of(""), received("OnRewardedAdsShown"));
        assertEquals(List.of("{\"revenue\":0.012}"), received("OnRewardedAdsRevenueReceived"));
        assertTrue(game.manager.onBackPressed());
        idle();
        JSONObject closed = new JSONObject(last(received("OnRewardedAdsClosed")));
        assertTrue(closed.getBoolean("shouldReward"));
        assertEquals("rv-unit", closed.getString("adUnitID"));
        assertEquals("admob-localcrosspromo", closed.getString("network"));
        assertEquals("USD", closed.getString("currency"));
        assertEquals(0.012, closed.getDouble("revenue"), 1e-6);
        assertFalse(rewardedAds.isViewVisible());

        TestGame noKey = new TestGame().setup(config("", "inter-unit"));
        idle();
        assertFalse(noKey.manager.getRewardedAds().isReady("default"));
        assertEquals(List.of("{\"loaded\":false,\"location\":\"default\"}"), received("OnRewardedAdsReady"));
    }

    @Test
    public void interstitialLoadsShowsClosesWithItsIlrdAndRefusesAfterNoAdsPurchase() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        Interstitials interstitials = game.manager.getInterstitials();
        assertEquals(List.of("{\"loaded\":true}"), received("OnInterstitialLoaded"));
        assertTrue(interstitials.isReady());

        assertTrue(interstitials.show("level_end"));
        idle();
        assertTrue(interstitials.isViewVisible());
        assertEquals(List.of(""), received("OnInterstitialShown"));
        assertEquals(List.of("{\"revenue\":0.004}"), received("OnInterstitialRevenueReceived"));
        assertTrue(game.manager.onBackPressed());
        idle();
        JSONObject closed = new JSONObject(last(received("OnInterstitialClosed")));
        assertEquals("inter-unit", closed.getString("adUnitID"));
        assertEquals(0.004, closed.getDouble("revenue"), 1e-6);
        assertFalse(interstitials.isViewVisible());
        assertTrue("the next ad is cached after the close", interstitials.isReady());

        game.manager.getBilling().setNoAdsItemPurchased(true);
        assertEquals("{\"loaded\":false}", last(received("OnInterstitialLoaded")));
        assertFalse(interstitials.isReady());
        assertFalse(interstitials.show("level_end"));
    }

    @Test
    public void interstitialPlaysAsRewardedBackfillAndRewards() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject(NO_AD_SECTIONS));
        AdModules ads = new AdModules(game, config("", "inter-unit"), new boolean[]{true, false});
        assertTrue(ads.rewardedAds.isReady("shop"));

        assertTrue(ads.rewardedAds.show("shop"));
        idle();
        assertTrue(ads.interstitials.isViewVisible());
        assertEquals(List.of(""), received("OnRewardedAdsShown"));
        assertEquals(1, ads.calls("PopupMgr.onShow[rewardedVideo, shop").size());
        assertTrue(game.manager.onBackPressed());
        idle();
        JSONObject closed = new JSONObject(last(received("OnRewardedAdsClosed")));
        assertTrue(closed.getBoolean("shouldReward"));
        assertEquals("inter-unit", closed.getString("adUnitID"));
        assertTrue(received("OnInterstitialClosed").isEmpty());
    }

    @Test
    public void aPaidImpressionReachesAppsFlyerAnalyticsAndTheRevenueTracker() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject(NO_AD_SECTIONS));
        AdModules ads = new AdModules(game, config("rv-unit", "inter-unit"), new boolean[]{false, false});

        assertTrue(ads.interstitials.show("level_end"));
        idle();
        assertEquals(1, ads.calls("PopupMgr.shouldShowStatus[interstitial, level_end").size());
        assertEquals(1, ads.calls("PopupMgr.onRequestShow[interstitial]").size());
        List<String> location = ads.calls("Analytics.logEvent[4, gameAdLocation");
        assertEquals(1, location.size());
        assertTrue(location.get(0).contains("\"popupMgrDecision\":\"SHOULD_SHOW\""));

        assertEquals(1, ads.calls("AppsFlyer.reportAdView[ADMOB, interstitial, admob-localcrosspromo").size());
        assertEquals(List.of("Analytics.accumulateRevenue[0.004]"), ads.calls("Analytics.accumulateRevenue"));
        List<String> properties = ads.calls("Analytics.setUserProperties");
        assertEquals(1, properties.size());
        assertTrue(properties.get(0), properties.get(0).contains("ttpInterShows=1"));
        assertTrue(properties.get(0), properties.get(0).contains("ttpInterRev=0.004"));
        assertEquals(1, ads.calls("Analytics.logEvent[4, adShow").size());
        assertEquals(1, ads.calls("Analytics.logEvent[2, adShow").size());
        assertTrue(ads.calls("Analytics.logEvent[4, adShow").get(0).contains("\"ilrd_publisher_revenue\":0.004"));
    }

    @Test
    public void houseInterstitialRotatesVideosShowsCloseOpensTheLinkAndBackClosesOnce() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        assertTrue(game.manager.getInterstitials().show("level_end"));
        idle();
        HouseInterstitialView view = shownView(game);
        String video = shadowOf((VideoView) view.findViewById(R.id.videoView)).getVideoURIString();
        int index = video.charAt(video.length() - ".mp4".length() - 1) - '0';
        assertTrue(video, video.endsWith("/houseads/videos/tt_video_" + index + ".mp4"));

        View close = view.findViewById(R.id.closeBtn);
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, close.getVisibility());

        view.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game" + index,
                shadowOf(game.activity).getNextStartedActivity().getDataString());

        assertTrue(game.manager.onBackPressed());
        idle();
        assertNull(view.getParent());
        assertFalse(game.manager.onBackPressed());
        assertEquals(1, received("OnInterstitialClosed").size());

        // A new start finds the videos cached and plays the next one.
        TestGame next = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        assertTrue(next.manager.getInterstitials().show("level_end"));
        idle();
        String nextVideo = shadowOf((VideoView) shownView(next).findViewById(R.id.videoView)).getVideoURIString();
        assertTrue(nextVideo, nextVideo.endsWith("/tt_video_" + (index + 1) % 3 + ".mp4"));
    }

    private static HouseInterstitialView shownView(TestGame game) {
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        return (HouseInterstitialView) content.getChildAt(content.getChildCount() - 1);
    }
}
