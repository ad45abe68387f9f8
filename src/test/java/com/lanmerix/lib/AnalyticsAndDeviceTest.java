/*
 * Tests library helpers one behavior at a time: analytics events read back from the log under
 * AppsFlyerLib.TAG, ad picture click callbacks, package and device data from ecApk, the IsSafe
 * check of AppInfo, and ecLogUtil output captured from System.out. Tests that need an activity
 * start it through Engine.startGame, which waits for the version check to end first. Robolectric
 * clears the log between tests, so each test sees only its own events.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.appsflyer.AppsFlyerLib;
import com.lanmerix.android.ew6.EW6Activity;
import com.lanmerix.android.ew6.Engine;
import com.tp.adx.sdk.ui.views.PictureClickListener;
import com.tp.adx.sdk.ui.views.PictureClickListener2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndDeviceTest {
    /**
     * Returns the analytics events as logged text, in the order they were sent, so a whole
     * sequence can be compared with one assertion.
     */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppsFlyerLib.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void campaignIdsSendTheirChapterEvent() {
        // Seven ids go in but only four events are expected. So 11009, 12005 and 52007 must send
        // nothing, and 11001 and 11008 both map to chapter 1.
        for (int id : new int[] {11001, 11008, 11009, 12005, 21005, 52006, 52007}) {
            ecAppFly.AppFlyGetCampaign(id);
        }
        assertEquals(Arrays.asList("campaign_chapter_1 {campaign_chapter_1=11001}",
                "campaign_chapter_1 {campaign_chapter_1=11008}", "campaign_chapter_3 {campaign_chapter_3=21005}",
                "campaign_chapter_10 {campaign_chapter_10=52006}"), events());
    }

    @Test
    public void conquerPrincessMissionAndRewardEvents() {
        // Conquer ids 0 and 5 and princess id 1002 are expected to send nothing. Each event logs
        // its name, followed by a map from that name (or "mission") to the id.
        for (int id : new int[] {0, 1, 4, 5}) {
            ecAppFly.AppFlyGetConquer(id);
        }
        for (int id : new int[] {1001, 1002, 1901}) {
            ecAppFly.AppFlyGetPrincess(id);
        }
        ecAppFly.AppFlyFinishMissions(7);
        ecAppFly.AppFlyGetRewarded();
        assertEquals(Arrays.asList("conquer_chapter_1 {conquer_chapter_1=1}", "conquer_chapter_4 {conquer_chapter_4=4}",
                "princess_isabela {princess_isabela=1001}", "princess_lan {princess_lan=1901}",
                "missions {mission=7}", "uplad null"), events());
    }

    @Test
    public void adPictureClickReportsPicture() {
        List<String> clicks = new ArrayList<>();
        // A null view goes to onClick, and the last two listeners get a null callback. They must
        // not throw, and only the first two may add "picture".
        new PictureClickListener(null, clicks::add).onClick(null);
        new PictureClickListener2(null, clicks::add).onClick(null);
        new PictureClickListener(null, null).onClick(null);
        new PictureClickListener2(null, null).onClick(null);
        assertEquals(Arrays.asList("picture", "picture"), clicks);
    }

    @Test
    public void apkInfoComesFromTheRunningApp() throws Exception {
        EW6Activity activity = Engine.startGame().get();
        ecApk apk = new ecApk(activity);
        // The version code and name are read from the running app's package info, so they must
        // match its build settings.
        assertEquals(29, apk.getVersionCode());
        assertEquals("1.3.6", apk.getVersionName());

        // The key store file and its password come from system properties set for the test run.
        // The first alias holds the certificate that is compared.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            store.load(in, System.getProperty("stubs.pass").toCharArray());
        }
        Certificate cert = store.getCertificate(store.aliases().nextElement());
        // parseSignature is expected to return the public key's toString for a valid encoded
        // certificate, and null for bytes that are not one.
        assertEquals(cert.getPublicKey().toString(), apk.parseSignature(cert.getEncoded()));
        assertNull(apk.parseSignature(new byte[] {1, 2, 3}));

        String random = apk.RandomString(40);
        // matches() needs the whole string to fit the pattern, so this checks both the length and
        // that every character is a letter or digit.
        assertTrue(random, random.matches("[a-zA-Z0-9]{40}"));
        assertEquals("", apk.RandomString(0));
    }

    @Test
    public void storageAndDeviceInfo() throws Exception {
        EW6Activity activity = Engine.startGame().get();
        ecApk apk = new ecApk(activity);
        // The stats give 100000 available blocks. With ShadowStatFs.BLOCK_SIZE of 4096 that is
        // 409600000 bytes, which long division by 1024 twice cuts to 390 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(100000L * ShadowStatFs.BLOCK_SIZE / 1024 / 1024, apk.getSD_availSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The stats stay registered, so the 0 comes only from the unmounted state.
        assertEquals(0, apk.getSD_availSize());

        // With no IMEI the device id falls back to the MAC address.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The MAC is read from the same Wi-Fi service that getDeviceInfo uses. The JSON must
        // repeat it in both fields.
        String mac = ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        JSONObject info = new JSONObject(apk.getDeviceInfo(activity));
        assertEquals(mac, info.getString("mac"));
        assertEquals(mac, info.getString("device_id"));
    }

    @Test
    public void listedCheatToolsAreNotSafe() {
        // Fields left unset stay null. IsSafe must give false when only the name or only the
        // package is on its list, and true for the game's own values.
        AppInfo byName = new AppInfo();
        byName.appName = "八门神器";
        assertFalse(byName.IsSafe());
        AppInfo byPackage = new AppInfo();
        byPackage.packageName = "com.huluxia.gametools";
        assertFalse(byPackage.IsSafe());
        AppInfo game = new AppInfo();
        game.appName = "EW6";
        game.packageName = "com.lanmerix.android.ew6";
        assertTrue(game.IsSafe());
    }

    @Test
    public void logMessagesPrintOnlyInDebugMode() {
        // The finally block restores System.out and turns debug mode off, so later tests print
        // normally even if a logging call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ecLogUtil.ecLogError("Game", "hidden");
            ecLogUtil.ecLogError("Game", "hidden too", new Exception("boom"));
            ecLogUtil.SetDebugMode(true);
            ecLogUtil.ecLogInfo("Game", "shown");
        } finally {
            ecLogUtil.SetDebugMode(false);
            System.setOut(out);
        }
        // The error without a throwable is dropped, but the one with a throwable prints its
        // message even while debug is off. Info prints only after SetDebugMode(true). Removing
        // "\r" makes println line endings compare equal on any platform.
        assertEquals("Error | Game | Throwable: boom\nInfo | Game | shown\n", printed.toString().replace("\r", ""));
    }
}
