/*
 * Stand-in for the outside growth-scale SDK, which no package registry serves. It connects over
 * Android's Bluetooth API to the characteristic 0000ffb2 (notify) of the service 0000ffb0 and
 * decodes the scale's frames, in a format of its own: 0xA5, the weight in tens of grams, then
 * the height in millimetres, each unsigned, 2 bytes big-endian.
 */
package cn.senssun.ble.sdk.grow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

import cn.senssun.ble.sdk.entity.GrowMeasure;

public class BleGrowSDK {

    private static final UUID SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleGrowSDK INSTANCE = new BleGrowSDK();

    private Context mContext;
    private volatile BluetoothGatt mGatt;
    private volatile boolean mConnected;
    private GrowOnActionMethod.OnDisplayDATA mOnDisplayDATA;
    private GrowOnActionMethod.OnConnectState mOnConnectState;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                Disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(DATA_UUID);
            if (ch == null || !gatt.setCharacteristicNotification(ch, true)) {
                Disconnect();
                return;
            }
            BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG_UUID);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
            mConnected = true;
            state(true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            byte[] data = ch.getValue();
            GrowOnActionMethod.OnDisplayDATA listener = mOnDisplayDATA;
            if (listener != null && data != null && data.length >= 5 && (data[0] & 0xFF) == 0xA5) {
                double weight = (((data[1] & 0xFF) << 8) | (data[2] & 0xFF)) / 100.0;
                double height = (((data[3] & 0xFF) << 8) | (data[4] & 0xFF)) / 10.0;
                listener.OnDATA(new GrowMeasure(weight, height));
            }
        }
    };

    private BleGrowSDK() {
    }

    public static BleGrowSDK getInstance() {
        return INSTANCE;
    }

    public void InitSDK(Context context) {
        mContext = context;
    }

    public boolean isInit() {
        return mContext != null;
    }

    public void setOnDisplayDATA(GrowOnActionMethod.OnDisplayDATA onDisplayDATA) {
        mOnDisplayDATA = onDisplayDATA;
    }

    public void setOnConnectState(GrowOnActionMethod.OnConnectState onConnectState) {
        mOnConnectState = onConnectState;
    }

    /**
     * Connects to the scale with this address; ignored while a link is open or being opened.
     */
    public void Connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mGatt != null) {
            return;
        }
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        if (mGatt == null) {
            mGatt = gatt;
        }
    }

    public boolean isConnect() {
        return mConnected;
    }

    /**
     * Drops the link and reports it.
     */
    public void Disconnect() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mConnected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            state(false);
        }
    }

    private void state(boolean connected) {
        GrowOnActionMethod.OnConnectState listener = mOnConnectState;
        if (listener != null) {
            listener.OnState(connected);
        }
    }
}
