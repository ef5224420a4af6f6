/*
 * Receives the start of a scan, each device it finds with its signal strength and scan record, and
 * then the end of the scan.
 */
package com.pelrerex.sdk.interfs;

import android.bluetooth.BluetoothDevice;

public interface IBleScanCallback {
    void onStartScan();

    void onStopScan();

    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
