/*
 * Stand-in for the outside thermometer Bluetooth library, which no package registry serves. It
 * does the library's work over Android's Bluetooth API, in a format of its own:
 * - a thermometer advertises, in an AD structure of type 0xFF (manufacturer data), the bytes
 *   'W' 'T', its device type, its protocol version in tenths, then its serial as ASCII;
 * - it is reached through the characteristic GetCharacteristicID (notify and write) of the
 *   service 0000ffe0; its frames are decoded by Impl.ResolveWt1.
 */
package com.example.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.UUID;

public class BluetoothLeClass {

    public static final UUID GetCharacteristicID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int AD_MANUFACTURER_DATA = 0xFF;

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnsetDevicePreipheral {
        void setDevicePreipheral(BluetoothDevice device, int devicetype, String serialnumber, float protocolversion);
    }

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private volatile BluetoothGatt mBluetoothGatt;
    private BluetoothGattCallback mGattCallback;

    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnsetDevicePreipheral mOnsetDevicePreipheral;
    private OnDataAvailableListener mOnDataAvailableListener;
    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            OnsetDevicePreipheral listener = mOnsetDevicePreipheral;
            int i = 0;
            while (listener != null && scanRecord != null && i + 1 < scanRecord.length) {
                int len = scanRecord[i] & 0xFF;
                if (len == 0 || i + 1 + len > scanRecord.length) {
                    return;
                }
                if ((scanRecord[i + 1] & 0xFF) == AD_MANUFACTURER_DATA && len >= 5
                        && scanRecord[i + 2] == 'W' && scanRecord[i + 3] == 'T') {
                    String serial = new String(scanRecord, i + 6, len - 5);
                    listener.setDevicePreipheral(device, scanRecord[i + 4] & 0xFF, serial, (scanRecord[i + 5] & 0xFF) / 10f);
                    return;
                }
                i += len + 1;
            }
        }
    };

    public BluetoothLeClass(Context context) {
        mContext = context;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnsetDevicePreipheral(OnsetDevicePreipheral l) {
        mOnsetDevicePreipheral = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    /**
     * Makes the GATT callback that hands the link's events to the listeners set at that time.
     */
    public void setBluetoothGattCallback() {
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mBluetoothGatt = gatt;
                    if (mOnConnectListener != null) {
                        mOnConnectListener.onConnect(gatt);
                    }
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mOnDisconnectListener != null) {
                    mOnDisconnectListener.onDisconnect(gatt);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                    mOnServiceDiscoverListener.onServiceDiscover(gatt);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS && mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
                }
            }
        };
    }

    /**
     * False when the phone has no Bluetooth.
     */
    public boolean initialize() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts or stops the scan; it runs until stopped or until a device is connected.
     */
    public void scanLeDevice(boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Connects to the device with this address.
     */
    public boolean setBLEService(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        scanLeDevice(false);
        close();
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        BluetoothGatt gatt = mBluetoothGatt;
        return gatt == null ? null : gatt.getServices();
    }

    /**
     * Turns notifications of the characteristic on or off, on the phone and on the device.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enabled)) {
            return;
        }
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (config != null) {
            config.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatt;
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    public void disconnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        if (gatt != null) {
            gatt.close();
        }
    }
}
