package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.ble.BleManager;

/**
 * What every device manager offers. The METHOD_ codes are callback types; they lie above the
 * protocol's message types (0x00..0x32), which pushes of other types are reported with.
 */
public interface IDeviceManager {
    short METHOD_CONNECT = 1000;
    short METHOD_LOGIN = 1001;
    short METHOD_DEVICE_INFO_GET = 1002;
    short METHOD_DEVICE_VERSION_GET = 1003;
    short METHOD_RESTORE_FACTORY_SETTING = 1004;
    short METHOD_BIRTHDAY_SET = 1005;
    short METHOD_BIRTHDAY_GET = 1006;
    short METHOD_UPGRADE = 1007;

    void login(String deviceId, int userId, int timestamp, int timezone);

    void getDeviceInfo(int timeout);

    void getDeviceVersion(int timeout);

    BleManager getMaster();
}
