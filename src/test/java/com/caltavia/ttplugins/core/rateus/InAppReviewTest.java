/*
 * Checks that asking for an in-app review when no Play Store is present falls back to starting a
 * VIEW intent for the app's market page.
 */
package com.caltavia.ttplugins.core.rateus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.promotion.PromoServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppReviewTest {

    @Test
    public void reviewFlowWithoutThePlayStoreOpensTheStorePage() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
        game.manager.ShowInAppReview();
        Intent[] opened = new Intent[1];
        // The activity may be started from a background thread, so PromoServer.await polls until
        // the shadow activity records it.
        PromoServer.await("store page opened", () -> (opened[0] = shadowOf(game.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("market://details?id=" + game.activity.getPackageName(), opened[0].getDataString());
    }
}
