/*
 * Stand-in for the outside scale SDK's scan result (no package registry serves it): the device
 * and the type it advertises.
 */
package cn.senssun.ble.sdk;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice bluetoothDevice;
    private final int deviceType;

    public BleDevice(BluetoothDevice bluetoothDevice, int deviceType) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceType = deviceType;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
