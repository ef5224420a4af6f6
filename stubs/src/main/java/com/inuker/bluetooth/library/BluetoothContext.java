/*
 * Stand-in for the outside Bluetooth library's context holder, which no package registry serves:
 * it keeps the application context that the library works with.
 */
package com.inuker.bluetooth.library;

import android.content.Context;

public class BluetoothContext {

    private static Context sContext;

    public static void set(Context context) {
        sContext = context;
    }

    public static Context get() {
        return sContext;
    }
}
