/*
 * Plain stand-in for a Bluetooth LE device, the part the three device stand-ins share. Through
 * Robolectric's shadows it advertises into the LE scans that are running, accepts the app's GATT
 * connection with one service and one characteristic, hands the frames the app writes to
 * onWrite and notifies the app of the frames it sends.
 */
package cn.pelleto.app.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public abstract class BleDeviceStandIn {

    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback client;

    protected BleDeviceStandIn(String address, String name, UUID serviceUuid, UUID characteristicUuid) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
    }

    /**
     * Switches the device on: from now on it accepts each GATT connection the app opens.
     */
    public void switchOn() {
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            BluetoothGattCallback app = shadow.getGattCallback();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    app.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                    onWrite(ch.getValue().clone());
                    app.onCharacteristicWrite(g, ch, status);
                }
            });
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
            gatt = newGatt;
            client = app;
            shadow.notifyConnection(device.getAddress());
        });
    }

    /**
     * Sends one advertisement to each LE scan that is running.
     */
    protected void advertise(byte[]... adStructures) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (byte[] ad : adStructures) {
            record.write(ad, 0, ad.length);
        }
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, record.toByteArray());
        }
    }

    /**
     * An AD structure: its length, its type and its data.
     */
    protected static byte[] adStructure(int type, byte[] data) {
        byte[] ad = new byte[data.length + 2];
        ad[0] = (byte) (data.length + 1);
        ad[1] = (byte) type;
        System.arraycopy(data, 0, ad, 2, data.length);
        return ad;
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected();
    }

    /**
     * Notifies the app of a value of the characteristic; false when no link is open.
     */
    protected synchronized boolean notifyApp(byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback app = client;
        if (g == null || app == null || !shadowOf(g).isConnected()) {
            return false;
        }
        characteristic.setValue(value);
        app.onCharacteristicChanged(g, characteristic, value);
        return true;
    }

    /**
     * The device drops the link, as when it goes out of reach.
     */
    public void dropLink() {
        BluetoothGatt g = gatt;
        if (g != null) {
            shadowOf(g).notifyDisconnection(device.getAddress());
        }
    }

    /**
     * A frame the app wrote to the characteristic.
     */
    protected void onWrite(byte[] value) {
    }
}
