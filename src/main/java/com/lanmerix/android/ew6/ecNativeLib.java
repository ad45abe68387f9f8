package com.lanmerix.android.ew6;

import java.util.ArrayList;

/**
 * JNI bridge into the native game engine. The engine library is built apart from this Java side;
 * every call made here runs on the GL thread through mGLView.queueEvent.
 */
public class ecNativeLib {
    static {
        // Loaded the first time the class is used, so before the renderer's first nativeResize. A
        // missing library fails there with UnsatisfiedLinkError.
        System.loadLibrary("ew6");
    }

    public static native void nativeResize(int width, int height);
    public static native void nativeRender();
    public static native void nativeGooglePurchaseFinished(int result, int productId, String json, String signature);
    public static native void nativeSetProductPrice(int productId, String price);

    public static native void nativeBluetoothReceivedData(String data, int length, String peerId);
    public static native boolean nativeDidBluetoothReceivedInvitation(String peerId);
    public static native void nativeBluetoothDeviceConnected(String peerId);
    /**
     * The two lists are parallel: entry i of names and entry i of ids belong to the same device.
     */
    public static native void nativeBluetoothDeviceFound(ArrayList<String> names, ArrayList<String> ids);
    public static native void nativeBluetoothConnectionLost(String peerId);

    public static native String nativeGetDeviceID();
    public static native void nativeSetRewardedVideoSupport(boolean support);
    public static native void nativeSetRewardedTimes(int times);
    public static native void nativeSetRewardedCD(int cd);
}
