/*
 * Mutable holder of a device's id and hardware version strings, set and read through plain
 * accessors with no checks; toString joins both and prints null for an unset field.
 */
package com.pelrerex.sdk.p300_2.domain;

/**
 * The device's id and version.
 */
public class DeviceInfo {
    private String deviceId;
    private String hardwareVersion;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public String toString() {
        return "DeviceInfo [" + "deviceId=" + deviceId + ", " + "hardwareVersion=" + hardwareVersion + "]";
    }
}
