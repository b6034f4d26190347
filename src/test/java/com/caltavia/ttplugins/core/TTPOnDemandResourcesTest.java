package com.caltavia.ttplugins.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.caltavia.ttplugins.TestGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TTPOnDemandResourcesTest {

    @Test
    public void bundlesComeFromAssetsAndInstallsFromFeatureDelivery() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
        TTPOnDemandResources odr = game.manager.getOnDemandResources();
        assertArrayEquals("bundle-bytes".getBytes(StandardCharsets.UTF_8), odr.getBundleData("level1"));
        assertNull(odr.getBundleData("missing"));

        // No Play Store here: feature delivery answers with its own error code.
        odr.installBundle("levels");
        for (int i = 0; i < 50 && !TestGame.received("OnODRFailed"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(TestGame.messages().toString(), TestGame.messages().contains(
                "TTPluginsGameObject.OnODRFailed({\"bundleName\":\"levels\", \"errorCode\":-14})"));
        assertFalse(odr.isBundleInstalled("levels"));

        // A module installed on an earlier launch is one of the app's splits.
        PackageInfo app = shadowOf(game.activity.getPackageManager())
                .getInternalMutablePackageInfo(game.activity.getPackageName());
        app.splitNames = new String[]{"levels"};
        app.applicationInfo.splitNames = app.splitNames;
        assertTrue(odr.isBundleInstalled("levels"));
        odr.installBundle("levels");
        assertTrue(TestGame.messages().contains("TTPluginsGameObject.OnODRInstalled({\"bundleName\":\"levels\"})"));
    }
}
