/*
 * Plays Unity's part in a test: it builds a Robolectric activity, writes the configuration file
 * that test-mode setup reads from the cache, calls setup, and collects the messages sent to Unity.
 * Messages are caught from standard output. The static block wraps System.out once per class load
 * and keeps each println line that starts with "Unity <- ". Each new TestGame clears that shared
 * list, so a test sees only the messages sent since its latest TestGame was built.
 */
package com.caltavia.ttplugins;

import android.app.Activity;

import com.caltavia.ttplugins.core.TTPServiceManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Unity's part in a test: creates the game activity, ships the configuration, calls setup and
 * records what the Unity stand-in receives.
 */
public final class TestGame {

    private static final List<String> MESSAGES = new ArrayList<>();

    static {
        PrintStream out = System.out;
        // true turns on auto-flush; only println(String) is overridden, so other print calls are
        // not captured.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("Unity <- ")) {
                    // Lines may be printed from any thread while a test reads, so adds, clears and
                    // reads lock the same list.
                    synchronized (MESSAGES) {
                        MESSAGES.add(line.substring("Unity <- ".length()));
                    }
                }
                super.println(line);
            }
        });
    }

    public final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    public final Activity activity = controller.get();
    public final TTPServiceManager manager = new TTPServiceManager();

    public TestGame() {
        synchronized (MESSAGES) {
            MESSAGES.clear();
        }
    }

    /** Test mode: the sections are read from the cached configuration file. */
    public TestGame setup(JSONObject configuration) throws IOException {
        File file = new File(activity.getCacheDir(), "ttp/configurations/configuration.json");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(configuration.toString().getBytes(StandardCharsets.UTF_8));
        }
        manager.setup(activity, true);
        return this;
    }

    /** Messages Unity received, as "GameObject.Method(message)". */
    public static List<String> messages() {
        synchronized (MESSAGES) {
            // A copy, so callers can iterate while new messages keep arriving.
            return new ArrayList<>(MESSAGES);
        }
    }

    public static boolean received(String method) {
        for (String message : messages()) {
            // Matching ".Method(" keeps one name from matching another that it is a prefix of:
            // OnPromotion does not match "X.OnPromotionClosed(".
            if (message.contains("." + method + "(")) {
                return true;
            }
        }
        return false;
    }
}
