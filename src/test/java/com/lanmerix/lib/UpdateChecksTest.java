/*
 * Tests the start-up version check, the cached update info and the rewarded-video settings, each
 * fed by GameServers answers keyed by host and path. A version reply has the form kind and message
 * joined by a colon. forceUpdate keeps the game hidden behind a dialog that cannot be cancelled.
 * foundUpdate shows a dialog whose cancel button reveals the game. Any other kind, a reply with no
 * colon, or a server that never answers lets the game show. Servers are stopped after each test,
 * so every test starts with none running.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lanmerix.android.ew6.EW6Activity;
import com.lanmerix.android.ew6.Engine;
import com.lanmerix.android.ew6.GameServers;
import com.lanmerix.android.ew6.tradplus.Tradplus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateChecksTest {
    /**
     * Each key is a host and path with no scheme, which is how GameServers.answer matches a
     * request.
     */
    private static final String VERSION_CHECK = "dl.vendor.example/upgrade/ew6/";
    private static final String UPDATE_INFO = "www.gameupdates.example/Games/EW6/Upgrade/Google/";
    private static final String AD_CONFIG = "www.gameupdates.example/Games/EW6/AdVideoSupport/";

    @After
    public void stopServers() {
        GameServers.stop();
    }

    /**
     * ProgressDialog extends AlertDialog, so it is excluded here, or a loading dialog would be
     * returned in place of the update dialog.
     */
    private static AlertDialog awaitUpdateDialog() {
        Engine.waitFor("update dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void forcedUpdateShowsADialogThatCannotBeLeftForTheGame() throws Exception {
        GameServers.start();
        GameServers.answer(VERSION_CHECK, "forceUpdate:Version 1.4 is out");
        Robolectric.buildActivity(EW6Activity.class).setup();
        AlertDialog dialog = awaitUpdateDialog();
        assertEquals("Version 1.4 is out", shadowOf(dialog).getMessage().toString());
        // Besides not being cancelable, the dialog leaves the GL view INVISIBLE, so this path
        // never reveals the game.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.INVISIBLE, EW6Activity.mGLView.getVisibility());
    }

    @Test
    public void foundUpdateDialogCancelStartsTheGame() throws Exception {
        GameServers.start();
        GameServers.answer(VERSION_CHECK, "foundUpdate:New stages");
        Robolectric.buildActivity(EW6Activity.class).setup();
        AlertDialog dialog = awaitUpdateDialog();
        assertEquals("New stages", shadowOf(dialog).getMessage().toString());
        assertEquals(View.INVISIBLE, EW6Activity.mGLView.getVisibility());
        // The click's effect is posted, so the looper is idled before the visibility is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, EW6Activity.mGLView.getVisibility());
    }

    @Test
    public void noUpdateOrAMalformedReplyStartsTheGame() throws Exception {
        // Each round starts the servers, gives a new reply and starts a new activity. startGame
        // fails after ten seconds unless the game view shows for all three replies.
        for (String reply : Arrays.asList("noNewUpdate:x", "no colon here", "laterUpdate:x")) {
            GameServers.start();
            GameServers.answer(VERSION_CHECK, reply);
            Engine.startGame();
        }
    }

    @Test
    public void aStalledVersionCheckStillStartsTheGame() throws Exception {
        GameServers.start();
        // A stalled request never gets a reply, yet the game must still show within startGame's
        // ten seconds.
        GameServers.stall(VERSION_CHECK);
        Engine.startGame();
    }

    @Test
    public void showWebsiteOpensThePage() {
        EW6Activity activity = Engine.startGame().get();
        ecNative.showWebsite("https://dl.vendor.example/EW5");
        // The view intent is recorded by the shadow activity rather than opened, so its action and
        // URL can be checked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://dl.vendor.example/EW5"), intent.getData());
    }

    @Test
    public void newerUpdateIsCachedAndReadPerLanguage() throws Exception {
        // Version 30 is newer than the app's version code of 29, so HaveUpdate must turn true.
        String json = "{\"version\":30,\"type\":2,\"cn\":\"cn-a\",\"en\":\"en-a\",\"ja\":\"ja-a\","
                + "\"ko\":\"ko-a\",\"tr\":\"tr-a\",\"tw\":\"tw-a\"}";
        GameServers.start();
        GameServers.answer(UPDATE_INFO, json);
        EW6Activity activity = Engine.startGame().get();
        // The update info is fetched on another thread, so the test polls until the Taiwanese text
        // has arrived.
        Engine.waitFor("update info", () -> CheckUpdate.GetUpdateInfo("tw").equals("tw-a"));
        assertTrue(CheckUpdate.HaveUpdate());
        assertEquals("ja-a", CheckUpdate.GetUpdateInfo("ja"));
        // A language not in the JSON, such as "de", falls back to the English text.
        assertEquals("en-a", CheckUpdate.GetUpdateInfo("de"));
        File cache = new File(activity.getApplicationInfo().dataDir, "update.json");
        // The cache must hold the server's reply byte for byte.
        assertEquals(json, new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
    }

    @Test
    public void updateRulesForOldVersionsAndACacheLeftFromBefore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cache = new File(app.getApplicationInfo().dataDir, "update.json");
        // With no server and no cache the check fails with no update.
        GameServers.stop();
        // 29 is the app's current version code. With no server and no update.json yet, the check
        // ends with no update.
        new CheckUpdate(app.getApplicationInfo(), 29).CheckUpdateFromServer();
        Engine.waitFor("no update", () -> !CheckUpdate.HaveUpdate());

        GameServers.start();
        // Version 29 equals the current one, so HaveUpdate stays false even though the texts are
        // stored and readable.
        GameServers.answer(UPDATE_INFO, "{\"version\":29,\"type\":2,\"cn\":\"b\",\"en\":\"b\",\"ja\":\"b\","
                + "\"ko\":\"b\",\"tr\":\"b\",\"tw\":\"tw-b\"}");
        new CheckUpdate(app.getApplicationInfo(), 29).CheckUpdateFromServer();
        Engine.waitFor("same version", () -> CheckUpdate.GetUpdateInfo("tw").equals("tw-b"));
        assertFalse(CheckUpdate.HaveUpdate());

        GameServers.stop();
        // This overwrites the cache the last check wrote. With the server down, version 31 is read
        // from the file and counts as an update, since 31 is greater than 29.
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(("{\"version\":31,\"type\":1,\"cn\":\"c\",\"en\":\"en-c\",\"ja\":\"c\","
                    + "\"ko\":\"c\",\"tr\":\"c\",\"tw\":\"tw-c\"}").getBytes("UTF-8"));
        }
        new CheckUpdate(app.getApplicationInfo(), 29).CheckUpdateFromServer();
        Engine.waitFor("cached update", () -> CheckUpdate.GetUpdateInfo("tw").equals("tw-c"));
        assertTrue(CheckUpdate.HaveUpdate());
        assertEquals("en-c", CheckUpdate.GetUpdateInfo("en"));
    }

    @Test
    public void adConfigReachesTheEngine() throws Exception {
        Engine.startGame();
        GameServers.start();
        // "support" is sent as the string "false", "limit" as 3 and "cd" as 30. The engine is
        // expected to get support true first, then the reply's false, then 3 rewarded times and a
        // cooldown of 30.
        GameServers.answer(AD_CONFIG, "{\"support\":\"false\",\"limit\":3,\"cd\":30}");
        Tradplus.CheckRewardedVideoSupport();
        assertEquals(Arrays.asList("nativeSetRewardedVideoSupport(true)", "nativeSetRewardedVideoSupport(false)"),
                Engine.await("nativeSetRewardedVideoSupport", 2));
        assertEquals(Arrays.asList("nativeSetRewardedTimes(3)"), Engine.await("nativeSetRewardedTimes", 1));
        assertEquals(Arrays.asList("nativeSetRewardedCD(30)"), Engine.await("nativeSetRewardedCD", 1));
    }

    @Test
    public void adConfigDefaultsWithoutServerAndLoadingDialog() {
        Engine.startGame();
        GameServers.stop();
        Tradplus.CheckRewardedVideoSupport();
        // Without a server, the expected values are support true, 5 times and a cooldown of 60.
        assertEquals(Arrays.asList("nativeSetRewardedVideoSupport(true)"), Engine.await("nativeSetRewardedVideoSupport", 1));
        assertEquals(Arrays.asList("nativeSetRewardedTimes(5)"), Engine.await("nativeSetRewardedTimes", 1));
        assertEquals(Arrays.asList("nativeSetRewardedCD(60)"), Engine.await("nativeSetRewardedCD", 1));

        // The loading dialog is shown and hidden at once, with no looper idle between the calls.
        Tradplus.LoadingDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Tradplus.HideLoadingDialog();
        assertFalse(dialog.isShowing());
    }
}
