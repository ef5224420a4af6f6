/*
 * Plain stand-in for the outside scale SDK's cloud service, a server that can't be had here: it
 * only keeps the context it is started with.
 */
package cn.senssun.ble.sdk.cloud;

import android.content.Context;

public class BleCloudSDK {

    private static final BleCloudSDK INSTANCE = new BleCloudSDK();

    private Context mContext;

    public static BleCloudSDK getInstance() {
        return INSTANCE;
    }

    public void InitSDK(Context context) {
        mContext = context;
    }
}
