package com.caltavia.ttplugins.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltavia.ttplugins.TestGame;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers of the ads tests: the game's ad sections, the main looper, what Unity received. */
final class AdsTestSupport {

    private AdsTestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls the condition for up to 10 s, running the main looper's posts meanwhile. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    static JSONObject config(String rewardedKey, String interstitialKey) throws Exception {
        return new JSONObject().put("additionalConfig", new JSONObject())
                .put("rewardedAds", new JSONObject().put("rewardedAdsAdMobKey", rewardedKey))
                .put("interstitials", new JSONObject().put("interstitialsAdMobKey", interstitialKey))
                .put("rewardedInterstitials", new JSONObject().put("rewardedInterstitialsAdMobKey", "ri-unit"))
                .put("openAds", new JSONObject().put("openAdsAdMobKey", "open-unit"));
    }

    /** A popupsMgr section whose Default country has these rules. */
    static JSONObject popupsMgr(String defaultRules) throws Exception {
        return new JSONObject().put("byCountry", new JSONObject().put("Default", new JSONObject(defaultRules)));
    }

    /** Messages Unity received for that method, as their payloads. */
    static List<String> received(String method) {
        List<String> found = new ArrayList<>();
        for (String message : TestGame.messages()) {
            int at = message.indexOf("." + method + "(");
            if (at >= 0) found.add(message.substring(at + method.length() + 2, message.length() - 1));
        }
        return found;
    }
}
