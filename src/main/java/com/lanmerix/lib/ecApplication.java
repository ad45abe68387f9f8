/*
 * Application subclass whose onCreate only chains to the multidex base.
 */
package com.lanmerix.lib;

import androidx.multidex.MultiDexApplication;

public class ecApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
