/*
 * Utility methods over an Activity: the app's signing public key, random strings, free space on
 * external and system storage in megabytes, the installed version code and name, and device
 * identifiers as JSON. Lookup failures in the package and device methods are caught and printed,
 * and those methods return null, 0 or an empty string instead of throwing.
 */
package com.lanmerix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

import org.json.JSONObject;

public class ecApk {
	private Activity mContext = null;
    public ecApk(Activity context) {
        mContext = context;
    }

    /**
     * Looks the package up twice: the flagless call only decides between null and a parse attempt,
     * and the second asks for GET_SIGNATURES. Only the first signature is parsed, and any error
     * there also gives null.
     */
    public String getSignInfo() {
        String PackageName = mContext.getApplication().getPackageName();
        PackageInfo packageInfo = null;

        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(PackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String sign = null;
        if (packageInfo != null) {
            System.out.println("Get '" + PackageName + "' Sign Info");
            try {
                PackageInfo packageinfo = mContext.getPackageManager().getPackageInfo(PackageName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageinfo.signatures;
                byte[] certificate = signatures[0].toByteArray();
                sign = parseSignature(certificate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sign;
        } else {
            return null;
        }
    }

    /**
     * Returns the public key's toString text, not its encoded bytes; the serial number is only
     * printed. Unparseable certificate bytes give null.
     */
    public String parseSignature(byte[] signature) {
        String pubKey = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
            pubKey = cert.getPublicKey().toString();
            String signNumber = cert.getSerialNumber().toString();
            System.out.println("pubKey:" + pubKey);
            System.out.println("signNumber:" + signNumber);

        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return pubKey;
    }

    /**
     * Draws each character uniformly from the 62 letters and digits; a length of 0 or less gives
     * an empty string.
     */
    public String RandomString (int length) {
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = r.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Example: 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, divided twice by 1024
     * to 3906 MB with the fraction truncated. Returns 0 when external storage is not mounted.
     */
    public int getSD_availSize() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            // Held as long so the block count times block size does not overflow before the int
            // cast.
            long BlockSize = sf.getBlockSize();
            long Block = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            int size = (int) (availCount * BlockSize / 1024 / 1024);
            System.out.println("block大小:" + BlockSize + ",block数目:" + Block + ",总大小:" + BlockSize * Block / 1024 + "KB");
            System.out.println("可用的block数目：:" + availCount + ",剩余空间:" + size + "MB");
            return size;
        }
        return 0;
    }

    /**
     * Same calculation for the system partition, without a mount check.
     */
    public int getSystem_availSize() {
        StatFs sf = new StatFs(Environment.getRootDirectory().getPath());
        long BlockSize = sf.getBlockSize();
        long Block = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();
        int size = (int) (availCount * BlockSize / 1024 / 1024);
        System.out.println("block大小:" + BlockSize + ",block数目:" + Block + ",总大小:" + BlockSize * Block / 1024 + "KB");
        System.out.println("可用的block数目：:" + availCount + ",可用大小:" + size + "MB");
        return size;
    }

    public int getVersionCode() {
        String PackageName = mContext.getApplication().getPackageName();
        PackageInfo packageInfo = null;

        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(PackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A missing package gives 0, which the update check then sends as the version code.
        if (packageInfo == null) return 0;

        return packageInfo.versionCode;
    }

    public String getVersionName() {
        String PackageName = mContext.getApplication().getPackageName();
        PackageInfo packageInfo = null;

        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(PackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // An empty string, not null, when the package info is missing.
        if (packageInfo == null) return "";

        return packageInfo.versionName;
    }

    /**
     * The identifier falls back from the telephony device ID to the MAC address, then to
     * ANDROID_ID, each used only when the previous one is null or empty. Any exception, such as a
     * missing permission, makes the method return null.
     */
    public String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();

            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifi.getConnectionInfo().getMacAddress();

            // org.json drops a key whose value is null, so a null MAC leaves no mac entry.
            json.put("mac", macAddress);

            if (TextUtils.isEmpty(deviceId))
                deviceId = macAddress;

            if (TextUtils.isEmpty(deviceId))
                deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

            json.put("device_id", deviceId);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
