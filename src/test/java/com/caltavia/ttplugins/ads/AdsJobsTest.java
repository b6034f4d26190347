/*
 * Drives each ad job end to end through TestGame: rewarded ads, interstitials, rewarded backfill
 * by an interstitial, paid-impression reporting and the house interstitial. Each test builds its
 * configuration with AdsTestSupport helpers, lets queued work run with idle or await, and checks
 * state through the service manager and the messages Unity received. Some tests fix Joda's clock
 * to step past the popup manager's waits; the @After method restores the system clock. The
 * asserted revenues are 0.012 for the rewarded unit and 0.004 for the interstitial unit.
 */
package com.caltavia.ttplugins.ads;

import static com.caltavia.ttplugins.ads.AdsTestSupport.await;
import static com.caltavia.ttplugins.ads.AdsTestSupport.config;
import static com.caltavia.ttplugins.ads.AdsTestSupport.idle;
import static com.caltavia.ttplugins.ads.AdsTestSupport.popupsMgr;
import static com.caltavia.ttplugins.ads.AdsTestSupport.received;
import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_INTERSTITIAL;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_ALREADY_SHOWING;
import static com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus.DECLINED_TIME_BETWEEN_RV_AND_INTER;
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
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.popupmgr.TTPPopupsMgrImpl;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each job of the ads part, from setup. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    @After
    public void freeTheClock() {
        // A test that called setCurrentMillisFixed would otherwise leave Joda's clock frozen for
        // the tests after it.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static String last(List<String> messages) {
        // Returns the latest message in the list; an empty list throws, so a missing message fails
        // the test here.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void rewardedAdIsReadyShowsAndRewardsWithItsIlrdAndAnEmptyKeyIsNotReady() throws Exception {
        // Sets the popup manager's wait between a rewarded ad and an interstitial to 60 seconds
        // under the key "1".
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit")
                .put("popupsMgr", popupsMgr("{\"timeBetweenRvAndInterBySession\":{\"1\":60}}")));
        game.controller.start().resume();
        idle();
        RewardedAds rewardedAds = game.manager.getRewardedAds();
        PopupMgr popups = game.manager.getPopUpMgr();
        // The ready message for location "default" must be among those received; that is the
        // location isReady checks next.
        assertTrue(received("OnRewardedAdsReady").contains("{\"loaded\":true,\"location\":\"default\"}"));
        assertTrue(rewardedAds.isReady("default"));

        assertTrue(rewardedAds.show("default"));
        idle();
        assertTrue(rewardedAds.isViewVisible());
        // Exactly one shown message, with an empty payload, and one revenue message with the
        // rewarded unit's 0.012.
        assertEquals(List.of(""), received("OnRewardedAdsShown"));
        assertEquals(List.of("{\"revenue\":0.012}"), received("OnRewardedAdsRevenueReceived"));
        // The popup manager knows it shows, and holds the interstitial while it shows and for 60 s after it closed.
        assertEquals(DECLINED_ALREADY_SHOWING, popups.shouldShowStatus(TTP_INTERSTITIAL, "level_end"));
        // The back press ends the showing ad and returns true because it was consumed.
        assertTrue(game.manager.onBackPressed());
        idle();
        // The refusal now gives a different reason, which shows that the manager registered the
        // close.
        assertEquals(DECLINED_TIME_BETWEEN_RV_AND_INTER, popups.shouldShowStatus(TTP_INTERSTITIAL, "level_end"));
        assertFalse(game.manager.getInterstitials().show("level_end"));
        // The close message carries shouldReward and the impression's adUnitID, network, currency
        // and revenue at its top level.
        JSONObject closed = new JSONObject(last(received("OnRewardedAdsClosed")));
        assertTrue(closed.getBoolean("shouldReward"));
        assertEquals("rv-unit", closed.getString("adUnitID"));
        assertEquals("admob-localcrosspromo", closed.getString("network"));
        assertEquals("USD", closed.getString("currency"));
        assertEquals(0.012, closed.getDouble("revenue"), 1e-6);
        assertFalse(rewardedAds.isViewVisible());

        // A second game with an empty rewarded key is never started or resumed. It is not ready,
        // and Unity gets only loaded=false for "default" because its constructor cleared the
        // earlier messages.
        TestGame noKey = new TestGame().setup(config("", "inter-unit"));
        idle();
        assertFalse(noKey.manager.getRewardedAds().isReady("default"));
        assertEquals(List.of("{\"loaded\":false,\"location\":\"default\"}"), received("OnRewardedAdsReady"));
    }

    @Test
    public void interstitialLoadsShowsClosesWithItsIlrdAndRefusesAfterNoAdsPurchase() throws Exception {
        // locationsToDisable makes the popup manager refuse "menu", while other locations such as
        // "level_end" pass.
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit")
                .put("popupsMgr", popupsMgr("{\"locationsToDisable\":[\"menu\"]}")));
        game.controller.start().resume();
        idle();
        Interstitials interstitials = game.manager.getInterstitials();
        // Exactly one load message, with loaded=true.
        assertEquals(List.of("{\"loaded\":true}"), received("OnInterstitialLoaded"));
        assertTrue(interstitials.isReady());

        assertFalse("the popup manager declines a disabled location", interstitials.show("menu"));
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
        assertFalse("the popup manager holds the next one for 15 s", interstitials.isReady());
        // Joda's clock is fixed 16 s ahead, past the 15 s hold, so isReady now depends only on the
        // next ad being cached.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 16_000);
        assertTrue("the next ad is cached after the close", interstitials.isReady());

        // A no-ads purchase turns interstitials off: Unity is told loaded=false, and both isReady
        // and show refuse.
        game.manager.getBilling().setNoAdsItemPurchased(true);
        assertEquals("{\"loaded\":false}", last(received("OnInterstitialLoaded")));
        assertFalse(interstitials.isReady());
        assertFalse(interstitials.show("level_end"));
    }

    @Test
    public void interstitialPlaysAsRewardedBackfillAndRewards() throws Exception {
        // With an empty rewarded key no rewarded ad loads, so isReady("shop") is true only through
        // the interstitial backfill that rvInterBackfill allows.
        TestGame game = new TestGame().setup(config("", "inter-unit").put("popupsMgr", popupsMgr("{\"rvInterBackfill\":true}")));
        idle();
        RewardedAds rewardedAds = game.manager.getRewardedAds();
        TTPPopupsMgrImpl popups = (TTPPopupsMgrImpl) game.manager.getPopUpMgr();
        assertTrue(rewardedAds.isReady("shop"));

        assertTrue(rewardedAds.show("shop"));
        idle();
        // The interstitial's view is on screen, yet Unity gets the rewarded messages.
        assertTrue(game.manager.getInterstitials().isViewVisible());
        assertEquals(List.of(""), received("OnRewardedAdsShown"));
        // The popup manager records the show as a rewarded ad at "shop", not as an interstitial.
        assertEquals(TTPsourceType.TTP_RV, popups.currentlyShowingSource);
        assertEquals("shop", popups.adShowLocation);
        assertTrue(game.manager.onBackPressed());
        idle();
        JSONObject closed = new JSONObject(last(received("OnRewardedAdsClosed")));
        assertTrue(closed.getBoolean("shouldReward"));
        assertEquals("inter-unit", closed.getString("adUnitID"));
        // The reward comes with the interstitial's unit, no interstitial close reaches Unity, and
        // the manager ends with nothing showing.
        assertTrue(received("OnInterstitialClosed").isEmpty());
        assertEquals(TTPsourceType.TTP_NONE, popups.currentlyShowingSource);
    }

    @Test
    public void aPaidImpressionReachesAppsFlyerAnalyticsAndTheRevenueTracker() throws Exception {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(null);
        // Counts the events already logged, so only this test's events are read below.
        int before = firebase.getLoggedEvents().size();
        JSONObject configuration = config("rv-unit", "inter-unit").put("popupsMgr", popupsMgr("{}"))
                .put("analytics", new JSONObject("{\"deltaDna\":{}}"))
                .put("additionalConfig", new JSONObject("{\"AnalyticsFilterOverride\":[\"gameAdLocation\"],\"aggrAdRevThreshold\":0.001}"));
        TestGame game = new TestGame().setup(configuration);
        game.controller.start().resume();
        await("the interstitial", () -> game.manager.getInterstitials().isReady());

        assertTrue(game.manager.getInterstitials().show("level_end"));
        idle();
        assertEquals(DECLINED_ALREADY_SHOWING, game.manager.getPopUpMgr().shouldShowStatus(TTP_INTERSTITIAL, "level_end"));
        Map<String, String> sent = new HashMap<>();
        await("Firebase's events", () -> { // Firebase takes them once it is ready
            List<String> events = firebase.getLoggedEvents();
            for (String event : events.subList(before, events.size())) {
                // Events are keyed by the text before the first space; a later event with the same
                // name replaces an earlier one in the map.
                sent.put(event.substring(0, event.indexOf(' ')), event);
            }
            // await keeps polling until all three event names have been seen.
            return sent.keySet().containsAll(List.of("gameAdLocation", "adShow", "user_ad_revenue"));
        });
        assertTrue(sent.toString(), sent.get("gameAdLocation").contains("popupMgrDecision=SHOULD_SHOW"));
        assertTrue(sent.toString(), sent.get("adShow").contains("ilrd_publisher_revenue=0.004"));
        assertTrue(sent.toString(), sent.get("user_ad_revenue").contains("revenue=0.004"));
        assertTrue(received("OnDDNALogEventCalled").stream().anyMatch(m -> m.contains("\"eventName\":\"adShow\"")));

        JSONObject properties = new JSONObject(game.manager.getAnalytics().getUserPropertiesJSON());
        // User properties hold the values as strings: one interstitial show and 0.004 of revenue.
        assertEquals("1", properties.getString("ttpInterShows"));
        assertEquals("0.004", properties.getString("ttpInterRev"));
        String eventsLog = new String(Files.readAllBytes(new File(game.activity.getCacheDir(), "ttp/events/events.log").toPath()));
        // The AppsFlyer ad-view event, with ad type interstitial, must appear in the events log
        // under the cache directory.
        assertTrue(eventsLog, eventsLog.contains("{\"event\":\"af_ad_view\",\"level\":\"AppsFlyer\""));
        assertTrue(eventsLog, eventsLog.contains("\"af_adrev_ad_type\":\"interstitial\""));
    }

    @Test
    public void houseInterstitialRotatesVideosShowsCloseOpensTheLinkAndBackClosesOnce() throws Exception {
        TestGame game = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        assertTrue(game.manager.getInterstitials().show("level_end"));
        idle();
        HouseInterstitialView view = shownView(game);
        String video = shadowOf((VideoView) view.findViewById(R.id.videoView)).getVideoURIString();
        // The digit before ".mp4" gives the video's index; for example, ".../tt_video_2.mp4" gives
        // 2. The endsWith check below confirms the name has that form.
        int index = video.charAt(video.length() - ".mp4".length() - 1) - '0';
        assertTrue(video, video.endsWith("/houseads/videos/tt_video_" + index + ".mp4"));

        View close = view.findViewById(R.id.closeBtn);
        // The close button starts hidden and appears after 5 s of main-looper time.
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, close.getVisibility());

        view.performClick();
        // A click on the view opens the store link whose id ends in the same index as the video.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game" + index,
                shadowOf(game.activity).getNextStartedActivity().getDataString());

        assertTrue(game.manager.onBackPressed());
        idle();
        // The first back press removes the view. The second finds nothing to close and returns
        // false, and Unity gets exactly one close.
        assertNull(view.getParent());
        assertFalse(game.manager.onBackPressed());
        assertEquals(1, received("OnInterstitialClosed").size());

        // A new start finds the videos cached and plays the next one.
        TestGame next = new TestGame().setup(config("rv-unit", "inter-unit"));
        idle();
        assertTrue(next.manager.getInterstitials().show("level_end"));
        idle();
        String nextVideo = shadowOf((VideoView) shownView(next).findViewById(R.id.videoView)).getVideoURIString();
        // The index wraps after three videos: index 2 is followed by (2 + 1) % 3 = 0.
        assertTrue(nextVideo, nextVideo.endsWith("/tt_video_" + (index + 1) % 3 + ".mp4"));
    }

    private static HouseInterstitialView shownView(TestGame game) {
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        // The shown view is taken to be the content's last child, the one added most recently.
        return (HouseInterstitialView) content.getChildAt(content.getChildCount() - 1);
    }
}
