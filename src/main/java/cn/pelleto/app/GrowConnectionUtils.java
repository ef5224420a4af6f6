/*
 * Connects to scanned devices of type 4 through the vendor BLE SDK and relays their measurements
 * and link state on the EventBus. connect() initialises the grow SDK once with the data and
 * connection listeners, then creates the scanner, starts a timed scan and attaches the scan
 * listeners. Each scan result of type 4 triggers a connect request. Measurements are throttled to
 * at most one post per timeInterval milliseconds, and disconnect() drops any link and stops
 * scanning.
 */
package cn.pelleto.app;

import android.content.Context;
import android.util.Log;

import cn.senssun.ble.sdk.BleDevice;
import cn.senssun.ble.sdk.BleScan;
import cn.senssun.ble.sdk.cloud.BleCloudSDK;
import cn.senssun.ble.sdk.entity.GrowMeasure;
import cn.senssun.ble.sdk.grow.BleGrowSDK;
import cn.senssun.ble.sdk.grow.GrowOnActionMethod;
import cn.pelleto.app.event.EventCenter;

import org.greenrobot.eventbus.EventBus;

public class GrowConnectionUtils {

    private static final String TAG = "GrowConnectionUtils";
    private static final int    SCAN_TIME   = 6000;

    private static final Context mContext = App.getAppContext();
    private static final BleScan bleScan = new BleScan();
    private static final BleGrowSDK growSDK = BleGrowSDK.getInstance();

    /**
     * Time of the last posted measurement in milliseconds; OnDATA compares it against
     * timeInterval.
     */
    private static long startTime = 0;

    private static long timeInterval = 500;



    private static final GrowOnActionMethod.OnDisplayDATA mOnDisplayDATA = new GrowOnActionMethod.OnDisplayDATA() {
        @Override
        public void OnDATA(GrowMeasure measure) {
            //限制数据发送频率
            if (System.currentTimeMillis() - startTime > timeInterval) {
                // Only posted readings move startTime. After a post at 1000, a reading at 1500 is
                // dropped because 500 ms is not more than the interval, while one at 1501 is
                // posted and becomes the new startTime.
                startTime = System.currentTimeMillis();
                EventBus.getDefault().post(new EventCenter(3,measure.toJson()));
                Log.e(TAG, "GrowMeasure "+ measure.toJson());
            }

        }
    };

    private static final GrowOnActionMethod.OnConnectState mOnConnectState = new GrowOnActionMethod.OnConnectState() {
        @Override
        public void OnState(boolean state) {
            Log.w(TAG, "体重计连接状态: " + state);
            // Event code 31 carries "1" or "0" for each state change.
            EventBus.getDefault().post(new EventCenter(31, state ? "1" : "0"));
        }
    };

    private static final BleScan.OnScanStatus mOnScanStatus = new BleScan.OnScanStatus() {
        @Override
        public void OnStatus(int i) {
            switch (i){
                case -1:
                    break;
                case 0: //停止 -> 开启.
                    // Status 0 starts a new scan of SCAN_TIME ms, so scanning keeps repeating
                    // until disconnect() removes this listener.
                    bleScan.ScanLeStartDevice(SCAN_TIME);
                    break;
                case 1:
                    break;
            }
        }
    };

    private static final BleScan.OnScanListening mScanListening = new BleScan.OnScanListening() {
        @Override
        public void OnListening(BleDevice bleDevice) {
            /**
             * 获取扫描到的BLE设备.
             * */
            if (null != bleDevice.getBluetoothDevice()){
                // Only type 4 is connected. The link state the SDK holds is posted as soon as the
                // connection is requested; OnConnectState reports each change after that.
                if (bleDevice.getDeviceType() == 4){//只连接体重计
                    growSDK.Connect(bleDevice.getBluetoothDevice().getAddress());
                    EventBus.getDefault().post(new EventCenter(31, growSDK.isConnect() ? "1" : "0"));
                }
            }
        }
    };



    private GrowConnectionUtils(){}

    public static void connect(){

        // The grow SDK and its listeners are set up once per process, while the cloud SDK and the
        // scanner are set up on every call.
        if (!growSDK.isInit()){
            growSDK.InitSDK(mContext);//SDK初始化
            growSDK.setOnDisplayDATA(mOnDisplayDATA);//设置数据显示监听
            growSDK.setOnConnectState(mOnConnectState);//设置连接状态监听
        }

        BleCloudSDK.getInstance().InitSDK(mContext);//SDK初始化

        bleScan.Create(mContext);

        bleScan.ScanLeStartDevice(SCAN_TIME);   //启动

        bleScan.setOnScanStatus(mOnScanStatus);
        bleScan.setOnScanListening(mScanListening );

    }

    public static void disconnect(){
        // The link is dropped only when there is one; the scan and its listeners are stopped
        // either way.
        if (growSDK.isConnect()) {//连接了才停止
            growSDK.Disconnect();//停止连接
        }
        bleScan.scanLeStopDevice();
        bleScan.setOnScanListening(null);
        bleScan.setOnScanStatus(null);

    }

}
