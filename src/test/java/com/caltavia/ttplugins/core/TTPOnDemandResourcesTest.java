/*
 * Tests on-demand resources in two ways. Bundle bytes are read from the app's assets, and installs
 * go through Play feature delivery. The first test runs with no Play Store, so an install fails
 * with the library's own error code, and a module already listed among the package's splits counts
 * as installed. The second test puts a reflective proxy in place of the split install manager, so
 * two installs get session ids 1 and 2. Every registered listener then receives both session
 * updates, and each install must react only to its own session and unregister afterwards.
 */
package com.caltavia.ttplugins.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.caltavia.ttplugins.TestGame;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTPOnDemandResourcesTest {

    @Test
    public void bundlesComeFromAssetsAndInstallsFromFeatureDelivery() throws Exception {
        // An empty additionalConfig is the least that setup accepts; bundle names are looked up in
        // the test assets.
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
        TTPOnDemandResources odr = game.manager.getOnDemandResources();
        assertArrayEquals("bundle-bytes".getBytes(StandardCharsets.UTF_8), odr.getBundleData("level1"));
        assertNull(odr.getBundleData("missing"));

        // No Play Store here: feature delivery answers with its own error code.
        odr.installBundle("levels");
        // Polls for up to 2.5 seconds, idling the main looper so that the failure from the install
        // task is delivered.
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
        // Both the package's and the application info's split names are set, so the check works
        // whichever one the code reads.
        app.splitNames = new String[]{"levels"};
        app.applicationInfo.splitNames = app.splitNames;
        assertTrue(odr.isBundleInstalled("levels"));
        // For a module that is already present, the installed message is asserted at once, with no
        // looper idling in between.
        odr.installBundle("levels");
        assertTrue(TestGame.messages().contains("TTPluginsGameObject.OnODRInstalled({\"bundleName\":\"levels\"})"));
    }

    @Test
    public void eachInstallHearsOnlyItsOwnSessionAndEndsWithItsResult() throws Exception {
        TestGame game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{}}"));
        TTPOnDemandResources odr = game.manager.getOnDemandResources();
        // Feature delivery as the Play Store gives it: session ids 1, 2 ..., updates to all listeners.
        List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
        int[] sessions = {0};
        // Reflection replaces the private manager with the proxy after setup, so later installs
        // use it.
        Field manager = TTPOnDemandResources.class.getDeclaredField("mSplitInstallManager");
        manager.setAccessible(true);
        manager.set(odr, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SplitInstallManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "registerListener": return listeners.add((SplitInstallStateUpdatedListener) args[0]);
                        case "unregisterListener": return listeners.remove(args[0]);
                        // Each startInstall returns an already completed task whose session id is
                        // one more than the last, so levels gets 1 and music gets 2.
                        case "startInstall": return Tasks.forResult(++sessions[0]);
                        case "getInstalledModules": return Collections.emptySet();
                        // Any other manager method fails the test, which pins down the calls
                        // installBundle may make.
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                }));
        odr.installBundle("levels");
        odr.installBundle("music");
        // Runs the success callbacks of the completed tasks, which record each install's session
        // id before any state update arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // Session 1 installs levels and session 2 fails music with code -6, matching the ids
        // handed out above.
        for (SplitInstallSessionState state : new SplitInstallSessionState[]{
                SplitInstallSessionState.create(1, SplitInstallSessionStatus.INSTALLED, 0, 0, 0,
                        Collections.singletonList("levels"), Collections.emptyList()),
                SplitInstallSessionState.create(2, SplitInstallSessionStatus.FAILED, -6, 0, 0,
                        Collections.singletonList("music"), Collections.emptyList())}) {
            // Iterates over a copy because a listener unregisters itself inside onStateUpdate,
            // which would otherwise change the list being looped over.
            for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        }
        assertTrue(TestGame.messages().toString(), TestGame.messages().contains(
                "TTPluginsGameObject.OnODRInstalled({\"bundleName\":\"levels\"})"));
        assertTrue(TestGame.messages().toString(), TestGame.messages().contains(
                "TTPluginsGameObject.OnODRFailed({\"bundleName\":\"music\", \"errorCode\":-6})"));
        assertTrue(odr.isBundleInstalled("levels"));
        assertFalse(odr.isBundleInstalled("music"));
        // Zero listeners left means each install unregistered once its own session ended, whether
        // it succeeded or failed.
        assertEquals(0, listeners.size());
    }
}
