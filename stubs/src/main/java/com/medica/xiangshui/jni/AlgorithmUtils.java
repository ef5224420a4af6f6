/*
 * Plain stand-in for the native sleep-algorithm library, which no package registry serves and
 * which runs only on a device. The app only ends its filtering; there is nothing to end here.
 */
package com.medica.xiangshui.jni;

public class AlgorithmUtils {

    public static void filterEnd() {
    }
}
