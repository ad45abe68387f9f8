/* Stand-in for the native game engine behind ecNativeLib, which is not in this repository: a
 * Robolectric shadow (named in robolectric.properties) that takes every call into the engine and
 * writes it to android.util.Log under the tag "Engine" as name(arg, ...). */
package com.lanmerix.android.ew6;

import android.provider.Settings;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(ecNativeLib.class)
public class ShadowEcNativeLib {
    public static final String TAG = "Engine";

    private static void call(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(args[i]);
        }
        Log.d(TAG, sb.append(')').toString());
    }

    @Implementation
    protected static void nativeResize(int width, int height) {
        call("nativeResize", width, height);
    }

    @Implementation
    protected static void nativeRender() {
        call("nativeRender");
    }

    @Implementation
    protected static void nativeGooglePurchaseFinished(int result, int productId, String json, String signature) {
        call("nativeGooglePurchaseFinished", result, productId, json, signature);
    }

    @Implementation
    protected static void nativeSetProductPrice(int productId, String price) {
        call("nativeSetProductPrice", productId, price);
    }

    @Implementation
    protected static void nativeBluetoothReceivedData(String data, int length, String peerId) {
        call("nativeBluetoothReceivedData", data, length, peerId);
    }

    @Implementation
    protected static boolean nativeDidBluetoothReceivedInvitation(String peerId) {
        call("nativeDidBluetoothReceivedInvitation", peerId);
        return true;
    }

    @Implementation
    protected static void nativeBluetoothDeviceConnected(String peerId) {
        call("nativeBluetoothDeviceConnected", peerId);
    }

    @Implementation
    protected static void nativeBluetoothDeviceFound(ArrayList<String> names, ArrayList<String> ids) {
        call("nativeBluetoothDeviceFound", names, ids);
    }

    @Implementation
    protected static void nativeBluetoothConnectionLost(String peerId) {
        call("nativeBluetoothConnectionLost", peerId);
    }

    @Implementation
    protected static String nativeGetDeviceID() {
        call("nativeGetDeviceID");
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Implementation
    protected static void nativeSetRewardedVideoSupport(boolean support) {
        call("nativeSetRewardedVideoSupport", support);
    }

    @Implementation
    protected static void nativeSetRewardedTimes(int times) {
        call("nativeSetRewardedTimes", times);
    }

    @Implementation
    protected static void nativeSetRewardedCD(int cd) {
        call("nativeSetRewardedCD", cd);
    }
}
