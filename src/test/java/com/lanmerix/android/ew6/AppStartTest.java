/*
 * Checks one cold start from end to end under Robolectric. It covers the application class, the
 * target of the launcher intent, the resumed activity with its Bluetooth field, billing connection
 * and GL thread, a purchase result passed on to the engine, and last the game view shown once the
 * version check gets no answer. Every later step uses the activity built by setup(), so the steps
 * cannot be split into separate tests.
 */
package com.lanmerix.android.ew6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.lanmerix.lib.ecApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsTheGameAndItsParts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ecApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EW6Activity.class.getName(), launch.getComponent().getClassName());

        EW6Activity activity = Robolectric.buildActivity(EW6Activity.class, launch).setup().get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals(activity, EW6Activity.GetGameActivity());
        assertTrue(activity.mBluetooth != null);
        // The billing client answers startConnection on the main looper, so the log must already
        // hold the setup answer with response code 0 (OK) by the time setup() has returned.
        assertTrue(ShadowLog.getLogsForTag("BillingLifecycle").stream().anyMatch(l -> l.msg.startsWith("onBillingSetupFinished: 0")));

        // A task queued on the GL view runs only on its render thread, so the latch falling within
        // five seconds shows that the thread is running.
        CountDownLatch ran = new CountDownLatch(1);
        EW6Activity.mGLView.queueEvent(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        // The engine call is matched by its logged text, which must repeat all four arguments
        // exactly as they were passed here.
        activity.GooglePurchaseFinished(0, 3, "{\"productId\":\"ew6_general_3\"}", "sig");
        Engine.await("nativeGooglePurchaseFinished(0, 3, {\"productId\":\"ew6_general_3\"}, sig)", 1);

        // No update server answers, so the version check lets the game show.
        Engine.waitFor("the game view", () -> EW6Activity.mGLView.getVisibility() == View.VISIBLE);
    }
}
