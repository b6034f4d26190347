/*
 * Checks that setting up the Facebook module logs an app event named ttpFacebookInstalled, by
 * reading the SDK's debug log from Robolectric's captured logs.
 */
package com.caltavia.ttplugins.facebook;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.interfaces.Facebook;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TTPFacebookImplTest {

    @Test
    public void setupLogsTheInstallEventThroughAppEvents() throws Exception {
        TestGame game = new TestGame();
        // What the app's manifest (com.facebook.sdk.ApplicationId / ClientToken) would give.
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("client-token");
        // The SDK is initialized before game setup so that the module finds it ready when it logs
        // the event.
        FacebookSdk.sdkInitialize(game.activity.getApplicationContext());
        // The SDK's debug log shows each app event it creates.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        game.setup(new JSONObject("{\"additionalConfig\":{}}"));

        assertNotNull(game.manager.getService(Facebook.class));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("\"_eventName\":\"ttpFacebookInstalled\"")));
    }
}
