package com.pelrerex.sdk.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.pelrerex.sdk.interfs.IBleScanCallback;

/**
 * LE scans of a fixed length through the phone's Bluetooth adapter.
 */
public class BleHelper {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile IBleScanCallback mCallback;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            IBleScanCallback callback = mCallback;
            if (callback != null) {
                callback.onLeScan(device, rssi, scanRecord);
            }
        }
    };

    private final Runnable mScanTimeUp = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Scans for scanTimeMs: onStartScan, each result to onLeScan, then onStopScan. A scan that
     * runs already is replaced. False when Bluetooth is off or the scan does not start.
     */
    public synchronized boolean scanBleDevice(int scanTimeMs, IBleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        stopScan(false);
        mCallback = callback;
        if (!adapter.startLeScan(mLeScanCallback)) {
            mCallback = null;
            return false;
        }
        callback.onStartScan();
        mHandler.postDelayed(mScanTimeUp, scanTimeMs);
        return true;
    }

    public void stopScan() {
        stopScan(true);
    }

    /**
     * Ends the running scan; notify tells whether onStopScan is called.
     */
    public synchronized void stopScan(boolean notify) {
        mHandler.removeCallbacks(mScanTimeUp);
        IBleScanCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        mCallback = null;
        BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
        if (notify) {
            callback.onStopScan();
        }
    }
}
