package com.lanmerix.android.ew6;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads what reached the engine stand-in, and waits for work done on other threads. */
public final class Engine {
    private Engine() {
    }

    /** The engine calls logged so far whose text starts with prefix. */
    public static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        // Each engine call is logged under ShadowEcNativeLib.TAG. A short prefix also matches
        // longer calls, for example every call that starts with "nativeSetRewarded".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowEcNativeLib.TAG)) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /** Runs the main looper until condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time. Work posted from other threads to the main looper runs
        // only when idle() is called, so each pass idles before testing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives background threads time between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Starts the activity and waits until its version check, answered by no server, shows the
     * game; so no check of this start is still running when a later test begins.
     */
    public static ActivityController<EW6Activity> startGame() {
        ActivityController<EW6Activity> game = Robolectric.buildActivity(EW6Activity.class).setup();
        waitFor("the game view", () -> EW6Activity.mGLView.getVisibility() == View.VISIBLE);
        return game;
    }

    /** Waits until the engine has had at least count calls starting with prefix, and returns them. */
    public static List<String> await(String prefix, int count) {
        waitFor(prefix, () -> calls(prefix).size() >= count);
        // Reads again, so the list can hold more than count entries.
        return calls(prefix);
    }
}
