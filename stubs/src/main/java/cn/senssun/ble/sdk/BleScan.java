/*
 * Stand-in for the outside scale SDK's scanner, which no package registry serves. It scans over
 * Android's Bluetooth API and reads the advertisement in a format of its own: an AD structure of
 * type 0xFF (manufacturer data) holding the bytes 'S' 'S' and then the device type (4: growth
 * scale). Scan status: 1 started, 0 the scan time is up, -1 the scan could not start.
 */
package cn.senssun.ble.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BleScan {

    public interface OnScanStatus {
        void OnStatus(int status);
    }

    public interface OnScanListening {
        void OnListening(BleDevice bleDevice);
    }

    private BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile OnScanStatus mOnScanStatus;
    private volatile OnScanListening mOnScanListening;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            OnScanListening listener = mOnScanListening;
            int i = 0;
            while (listener != null && scanRecord != null && i + 1 < scanRecord.length) {
                int len = scanRecord[i] & 0xFF;
                if (len == 0 || i + 1 + len > scanRecord.length) {
                    return;
                }
                if ((scanRecord[i + 1] & 0xFF) == 0xFF && len >= 4 && scanRecord[i + 2] == 'S' && scanRecord[i + 3] == 'S') {
                    listener.OnListening(new BleDevice(device, scanRecord[i + 4] & 0xFF));
                    return;
                }
                i += len + 1;
            }
        }
    };

    private final Runnable mScanTimeUp = new Runnable() {
        @Override
        public void run() {
            mAdapter.stopLeScan(mLeScanCallback);
            status(0);
        }
    };

    public void Create(Context context) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Scans for scanTime ms; a scan that runs already starts over.
     */
    public void ScanLeStartDevice(int scanTime) {
        if (mAdapter == null || !mAdapter.isEnabled()) {
            status(-1);
            return;
        }
        scanLeStopDevice();
        if (!mAdapter.startLeScan(mLeScanCallback)) {
            status(-1);
            return;
        }
        status(1);
        mHandler.postDelayed(mScanTimeUp, scanTime);
    }

    public void scanLeStopDevice() {
        mHandler.removeCallbacks(mScanTimeUp);
        if (mAdapter != null) {
            mAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public void setOnScanStatus(OnScanStatus onScanStatus) {
        mOnScanStatus = onScanStatus;
    }

    public void setOnScanListening(OnScanListening onScanListening) {
        mOnScanListening = onScanListening;
    }

    private void status(int status) {
        OnScanStatus listener = mOnScanStatus;
        if (listener != null) {
            listener.OnStatus(status);
        }
    }
}
