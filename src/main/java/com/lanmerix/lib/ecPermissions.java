/*
 * Checks and asks for location access. The request names fine and coarse location under one
 * request code, while haveLocationPermission tests fine location only, so coarse access alone
 * counts as missing.
 */
package com.lanmerix.lib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Location permission, which Bluetooth discovery needs; the answer reaches the activity's
 * onRequestPermissionsResult.
 */
public class ecPermissions {
    private static final int REQUEST_LOCATION = 2562;

    public static boolean haveLocationPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermissions(Activity activity) {
        activity.requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
    }
}
