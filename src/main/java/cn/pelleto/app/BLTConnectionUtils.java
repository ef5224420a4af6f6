/*
 * Finds and talks to one wearable thermometer over Bluetooth LE through a single static
 * BluetoothLeClass. connect() registers the callbacks and starts a scan. When a scanned device
 * reports the serial in App.mBLTSN, its details go into config and matchedSN, service discovery
 * subscribes to the data characteristic, and each read of that characteristic is decoded by
 * resolvewt1. Decoded temperature and battery values, and changes in connection state, are posted
 * on the EventBus as EventCenter objects with numeric codes. matchedSN is the shared flag that
 * stops repeat matching, and both disconnect() and the disconnect callback clear it.
 */
package cn.pelleto.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import cn.pelleto.app.event.EventCenter;

import com.example.bluetoothlibrary.BluetoothLeClass;
import com.example.bluetoothlibrary.Config;
import com.example.bluetoothlibrary.Impl.ResolveWt1;
import com.example.bluetoothlibrary.Utils;
import com.example.bluetoothlibrary.entity.Peripheral;

import java.text.DecimalFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BLTConnectionUtils {

    private final static String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private static final String TAG         = "BLTConnectionUtils";
    private static final int    SCAN_TIME   = 6000;

    /**
     * Written by the connect and disconnect callbacks and by disconnect(); within this class it is
     * only logged.
     */
    private static boolean      isConnected;

    /**
     * Read once during class initialisation, so App.onCreate must have run before this class is
     * first used; the static block passes the same context to BluetoothLeClass.
     */
    private static Context mContext = App.getAppContext();
    private static BluetoothLeClass mBLE;
    private static Peripheral preipheral;//当前连接的设备

    private static ResolveWt1 resolvewt1 = new ResolveWt1();
    private static Config config = new Config();

    /**
     * The serial of the device already matched; empty means none. disconnect() and the
     * onDisconnect callback reset it.
     */
    private static String matchedSN = "";

    static {
        mBLE = new BluetoothLeClass(mContext);
    }

    private BLTConnectionUtils(){}

    /**
     * 建立连接
     */
    public static void connect(){

        if (mBLE == null){
            return;
        }

        //已扫描到目标设备时不再重复连接
        if (App.mBLTSN.equals(matchedSN)){
            return;
        }

        mBLE.setBluetoothGattCallback();

        // If initialisation fails, nothing is registered and no scan starts; matchedSN stays
        // empty, so a later connect() tries again.
        if (!mBLE.initialize()) {
            Log.e(TAG,"初始化蓝牙失败");
            return;
        }

        // Callbacks are registered after initialize() succeeds and before the scan starts, so the
        // first scan result already reaches mOnSetDevicePreipheral.
        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        mBLE.setOnsetDevicePreipheral(mOnSetDevicePreipheral);          //设置蓝牙的类设备
        mBLE.setOnDataAvailableListener(mOnDataAvailable);

        mBLE.setOnConnectListener(mOnConnectlistener);
        mBLE.setOnDisconnectListener(mOndisconnectListener);

        resolvewt1.setOnWt1DataListener(onWt1DataListener);


        // Only starts the scan; the rest of the setup happens in the callbacks registered above.
        mBLE.scanLeDevice(true);

    }

    /**
     * The listeners are detached before mBLE.disconnect(), so this method closes the GATT client
     * and posts the disconnected state itself instead of relying on mOndisconnectListener.
     */
    public static void disconnect() {

        if (mBLE == null) return;

        // Scanning stops before the listeners are cleared, then the client is disconnected and
        // closed, and the local state is reset to match.
        mBLE.scanLeDevice(false);

        mBLE.setOnServiceDiscoverListener(null);
        mBLE.setOnsetDevicePreipheral(null);
        mBLE.setOnDataAvailableListener(null);

        mBLE.setOnConnectListener(null);
        mBLE.setOnDisconnectListener(null);

        resolvewt1.setOnWt1DataListener(null);

        mBLE.disconnect();
        mBLE.close();

        preipheral = null;
        isConnected = false;
        // Clearing matchedSN lets the next connect() scan for the same serial and match it again.
        matchedSN = "";

        EventBus.getDefault().post(new EventCenter(22, "0"));

    }


    private static BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            // Runs once the services of the connected device are known; displayGattServices does
            // the subscription to the data characteristic.
            displayGattServices(mBLE.getSupportedGattServices());
        }
    };
    private static BluetoothLeClass.OnsetDevicePreipheral mOnSetDevicePreipheral = new BluetoothLeClass.OnsetDevicePreipheral() {
        @Override
        public void setDevicePreipheral(BluetoothDevice device,int devicetype,String serialnumber,float protocolversion) {

            // Scan results with any other serial are ignored. equals is called on App.mBLTSN, so a
            // null serial simply fails the match.
            if (App.mBLTSN.equals(serialnumber)){

                // A device can be reported many times during a scan, so this guard builds the
                // Peripheral and calls setBLEService only on the first report of the serial.
                if (!matchedSN.equals(serialnumber)){

                    preipheral=new Peripheral();

                    preipheral.setBluetooth(device.getName());
                    preipheral.setPreipheralMAC(device.getAddress());

                    // Only device type 1 gets the model "WT1", and onCharacteristicRead decodes
                    // data only for that model.
                    if(devicetype==1){
                        preipheral.setModel("WT1");
                    }

                    preipheral.setPreipheralSN(serialnumber);
                    preipheral.setName("Smart thermometer");
                    preipheral.setBrand("Wearcare");
                    preipheral.setManufacturer("blt");
                    preipheral.setIsActivation(0);
                    preipheral.setProtocolVer(protocolversion);
                    preipheral.setRemark("");

                    // setBLEService gets the MAC, and config keeps the Peripheral, which
                    // onCharacteristicRead later reads back to pick the decoder.
                    mBLE.setBLEService(preipheral.getPreipheralMAC());
                    config.setConnectPreipheralOpsition(preipheral);
                    Log.e(TAG,"the connecting devie:"+preipheral.toString());

                    // Set last, after the Peripheral is stored, so connect() returns early from
                    // now on.
                    matchedSN = serialnumber;
                }
            }
        }
    };
    private static BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e(TAG, "onCharRead "+gatt.getDevice().getName() +" read "
                    +characteristic.getUuid().toString() +" -> "
                    +Utils.bytesToHexString(characteristic.getValue()));
            // Other characteristics are only logged.
            if (BluetoothLeClass.GetCharacteristicID.equals(characteristic.getUuid())){

                byte[] data=characteristic.getValue();

                if (config.getConnectPreipheralOpsition().getModel().equals("WT1")){
                    // Decoded values come back through onWt1DataListener, which connect() attached
                    // to resolvewt1.
                    resolvewt1.calculateData_WT1(data,mBLE,mContext);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        }
    };
    private static BluetoothLeClass.OnConnectListener mOnConnectlistener = new BluetoothLeClass.OnConnectListener() {
        @Override
        public void onConnect(BluetoothGatt gatt) {
            isConnected = true;
            // Event code 22 carries "1" here, and "0" from onDisconnect and disconnect().
            EventBus.getDefault().post(new EventCenter(22, "1"));
            Log.e(TAG, "实时温度计连接状态: " + isConnected);

        }
    };
    private static BluetoothLeClass.OnDisconnectListener mOndisconnectListener = new BluetoothLeClass.OnDisconnectListener() {
        @Override
        public void onDisconnect(BluetoothGatt gatt) {
            // Runs when the library reports a lost link; the client is closed and matchedSN is
            // cleared so that connect() will match the serial again.
            isConnected = false;

            if (mBLE != null) {
                mBLE.close();
            }

            EventBus.getDefault().post(new EventCenter(22, "0"));
            Log.e(TAG, "实时温度计连接状态: " + isConnected);

            matchedSN = "";
        }
    };

    /***
     * Logs the supported GATT services, characteristics and descriptors,
     * and subscribes to the data characteristic.
     */
    private static void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null list means nothing is logged or subscribed.
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {

            Log.e(TAG, "-->service type:" + Utils.getServiceType(gattService.getType()));
            Log.e(TAG, "-->includedServices size:" + gattService.getIncludedServices().size());
            Log.e(TAG, "-->service uuid:" + gattService.getUuid());

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                Log.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());

                int permission = gattCharacteristic.getPermissions();
                Log.e(TAG, "---->char permission:" + Utils.getCharPermission(permission));

                int property = gattCharacteristic.getProperties();
                Log.e(TAG, "---->char property:" + Utils.getCharPropertie(property));

                byte[] data = gattCharacteristic.getValue();
                if (data != null && data.length > 0) {
                    Log.e(TAG, "---->char value:" + new String(data));
                }

                Log.e(TAG,"="+gattCharacteristic.getUuid().toString());

                // UUID.toString() gives lowercase text, so UUID_KEY_DATA must stay lowercase for
                // this string match to succeed.
                if(gattCharacteristic.getUuid().toString().equals(UUID_KEY_DATA)) {//设置数据内容
                    // 订阅通知
                    mBLE.setCharacteristicNotification(gattCharacteristic, true);
                    // 当然,发送数据也是要的!
                    gattCharacteristic.setValue("send data->");
                    // The write follows the notification request on the same characteristic and
                    // carries the bytes of the fixed string set just above.
                    mBLE.writeCharacteristic(gattCharacteristic);
                }

                List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                // Descriptors are only logged; nothing is written to them here.
                for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                    Log.e(TAG, "-------->desc uuid:" + gattDescriptor.getUuid());
                    int descPermission = gattDescriptor.getPermissions();
                    Log.e(TAG, "-------->desc permission:" + Utils.getDescPermission(descPermission));

                    byte[] desData = gattDescriptor.getValue();
                    if (desData != null && desData.length > 0) {
                        Log.e(TAG, "-------->desc value:" + new String(desData));
                    }
                }
            }
        }
    }

    /**
     * 根据小数点保留2位
     */
    public static String formatDouble4(double v) {
        // Zero and negative values map to "0". Otherwise "#.00" keeps exactly two decimals: 36.567
        // gives "36.57" and 37 gives "37.00".
        if (v <= 0) {
            return "0";
        }

        DecimalFormat df = new DecimalFormat("#.00");
        return df.format(v);
    }

    private static ResolveWt1.OnWt1DataListener onWt1DataListener = new ResolveWt1.OnWt1DataListener() {
        @Override
        public void setTemp(Double temp) {

            // Temperatures travel as formatted strings under event code 2, so subscribers get the
            // same two-decimal text that is logged.
            EventBus.getDefault().post(new EventCenter(2,formatDouble4(temp)));

            Log.e(TAG, "setTemp "+formatDouble4(temp));
        }

        @Override
        public void onBTBattery(String btbattery) {
            Log.e(TAG, "Battery: "+btbattery);

            // The battery text from the decoder is posted unchanged under event code 21.
            EventBus.getDefault().post(new EventCenter(21,btbattery));
        }

        @Override
        public void onVersion(String Version) {
            // The version, time, record total and sync callbacks only log, and ontempState does
            // nothing; none of them posts an event.
            Log.e("softversion",""+Version);
        }

        @Override
        public void onTime(String Time) {
            Log.e("time",""+Time);
        }

        @Override
        public void ontotal(int total) {
            Log.e("ontotal",""+total);
        }

        @Override
        public void onsycnResult(float blueTem,String TempID) {
            Log.e("onsycnResult","BlueTem:"+blueTem+" TempID"+TempID);
        }

        @Override
        public void onSycnState(int syncStart,int SyncTotal,String date) {
            Log.e("onsycnResult","开始"+syncStart+"总共"+SyncTotal+"时间"+date);
        }

        @Override
        public void ontempState(int State) {

        }
    };

}
