package com.caltavia.ttplugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.activities.TTPEmptyActivity;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does Unity's part, and no more: creates the game activity (its configuration files are the
 * assets beside this example), calls setup, moves the activity through its lifecycle, and the
 * Unity stand-in prints each message that Unity receives.
 */
public class ExampleGame {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Game.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {
        @Test
        public void play() throws InterruptedException {
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
            Activity activity = controller.get();
            // What the app's merged manifest would start.
            WorkManager.initialize(activity, new Configuration.Builder().build());
            FacebookSdk.setApplicationId("1234567890");
            FacebookSdk.setClientToken("example-client-token");
            FacebookSdk.sdkInitialize(activity.getApplicationContext());

            TTPServiceManager manager = new TTPServiceManager();
            manager.setup(activity, false);
            controller.start().resume().visible();

            System.out.println("TTP version " + TTPServiceManager.getTTPVersion());
            System.out.print(manager.getPackageInfo());
            manager.setMissionCompletedId("5");

            // The game's main loop runs; it shows a rewarded ad and an interstitial, and the
            // player closes each with back.
            shadowOf(Looper.getMainLooper()).idle();
            // It shows its banner, which appears once the ad providers have started.
            if (manager.getBanners() != null) {
                manager.getBanners().show();
                for (int i = 0; i < 100 && manager.getBanners().getAdHeight() == 0; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            if (manager.getRewardedAds() != null && manager.getRewardedAds().show("default")) {
                shadowOf(Looper.getMainLooper()).idle();
                manager.onBackPressed();
            }
            if (manager.getInterstitials() != null && manager.getInterstitials().show("level_end")) {
                shadowOf(Looper.getMainLooper()).idle();
                manager.onBackPressed();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The player signs in to Play Games (the sign-in screen answers with the chosen
            // account) and wins a level, which unlocks its achievement.
            if (manager.getSocial() != null) {
                manager.getSocial().signIn(true);
                Intent signIn = shadowOf(activity).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(TTPEmptyActivity.class, signIn).setup().get();
                shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
                shadowOf(Looper.getMainLooper()).idle();
                manager.getSocial().reportProgress("winner", 100);
            }

            controller.pause().stop().destroy();
        }
    }
}
