/*
 * Asks a remote endpoint whether rewarded video ads are enabled for this device, then passes the
 * answer, a times limit and a cooldown to native code; it also shows and hides a shared blocking
 * progress dialog. CheckRewardedVideoSupport starts a background thread that runs
 * doCheckRewardedVideoSupport. The HTTP body is read into one string by convertStreamToString and
 * parsed by getJSON, whose three setters queue their native calls on EW6Activity.mGLView instead
 * of calling native code from the network thread. The dialog state lives in the static
 * mProgressDialog, which LoadingDialog and HideLoadingDialog share.
 */
package com.lanmerix.android.ew6.tradplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.lanmerix.android.ew6.EW6Activity;
import com.lanmerix.android.ew6.ecNativeLib;
import com.lanmerix.lib.ecLogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Tradplus extends Activity{
    static private final String TAG = "Tradplus";
    /**
     * Gate checked by CheckRewardedVideoSupport; nothing in this class changes it, so every call
     * starts a request.
     */
    static private boolean  isAdSupport=true;
    static private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("unused")
    public static void CheckRewardedVideoSupport()
    {
        if(!isAdSupport)
            return;
        new Thread(new Runnable()
        {
            public void run()
            {
                doCheckRewardedVideoSupport();
            }
        }).start();
    }

    private static void doCheckRewardedVideoSupport()
    {
        // ANDROID_ID goes into the query as id, and the native device ID goes in as uid.
        String id = Settings.Secure.getString(EW6Activity.GetContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String result = "";
        ecLogUtil.ecLogInfo(TAG, "uid:" + ecNativeLib.nativeGetDeviceID());
        InputStream dis = null;
        HttpsURLConnection conn = null;
        try {
            // The two %d slots take AppVersionCode and SDK_INT, and the two %s slots take the two
            // IDs.
            String versionUrl = String.format(Locale.CHINA, "https://www.gameupdates.example/Games/EW6/AdVideoSupport/?version=%d&id=%s&uid=%s&os=%d", EW6Activity.AppVersionCode, id, ecNativeLib.nativeGetDeviceID(), Build.VERSION.SDK_INT);
            URL request = new URL(versionUrl);
            conn = (HttpsURLConnection) request.openConnection();
            conn.setRequestMethod("GET");
            // A connect or read timeout of 5000 ms throws into the catch below, which leaves
            // result as "".
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();

            dis = conn.getInputStream();

            result = convertStreamToString(dis);
            // The raw body is passed here, and only the exact text "false" turns support off, so a
            // JSON body enables it at this point; getJSON then queues the parsed value after it.
            SetRewardedVideoSupport(result);
            ecLogUtil.ecLogInfo(TAG, "webContent:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Running in finally means a failed request still reaches getJSON with "", so native
            // code always receives values, at worst the defaults.
            getJSON(result);
            if (conn != null)
            {
                conn.disconnect();
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lines are concatenated without separators. An IOException part way through returns whatever
     * was read before it. The stream is closed here and closed again by the caller's finally.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Fields are read in order and each one overwrites its default only if it parses. For
     * {"support":"true","limit":3} with no cd, getInt("cd") throws, so support "true" and limit 3
     * are kept and cd stays 60.
     */
    private static void getJSON(String content) {
        String isSupport = "true";
        int limitTimes = 5;
        int cd = 60;
        try {
            // An empty string throws JSONException here, so all three defaults are sent.
            JSONObject json = new JSONObject(content);
            isSupport = json.getString("support");
            limitTimes = json.getInt("limit");
            cd = json.getInt("cd");
            ecLogUtil.ecLogInfo(TAG, "isSupport:" + isSupport + "  limitTimes:" + limitTimes);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            SetRewardedVideoSupport(isSupport);
            SetRewardedTimes(limitTimes);
            SetCD(cd);
        }
    }

    private static void SetRewardedVideoSupport(final String isSupport)
    {
        // The comparison is exact and case-sensitive, so "False" or any other text counts as
        // supported.
        final boolean b = !isSupport.equals("false");
        EW6Activity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                ecNativeLib.nativeSetRewardedVideoSupport(b);
            }
        });
    }

    private static void SetRewardedTimes(final int n) {
        EW6Activity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                ecNativeLib.nativeSetRewardedTimes(n);
            }
        });
    }

    private static void SetCD(final int n) {
        EW6Activity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                ecNativeLib.nativeSetRewardedCD(n);
            }
        });
    }

    /**
     * Creates the dialog once and reuses it until HideLoadingDialog clears it. It does not switch
     * threads itself, while HideLoadingDialog posts its work to the UI thread.
     */
    public static void LoadingDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(EW6Activity.GetContext());// 实例化进度条对象
            mProgressDialog.setIndeterminate(true); // 显示进度不清晰
            mProgressDialog.setCancelable(false); // 屏蔽取消按钮 不让消失
            mProgressDialog.setMessage("Waiting");// 设置显示内容
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();// 显示出来
        }
    }

    public static void HideLoadingDialog() {
        EW6Activity.GetActivity().runOnUiThread(new Runnable(){

            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) { // 取消进度条
                    mProgressDialog.dismiss();
                    // Clearing the reference makes the next LoadingDialog build a new dialog.
                    mProgressDialog = null;
                }
            }
        });
    }
}
