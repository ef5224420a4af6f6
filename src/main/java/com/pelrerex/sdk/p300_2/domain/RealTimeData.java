package com.pelrerex.sdk.p300_2.domain;

/**
 * A live reading: heart and breath rate per minute.
 */
public class RealTimeData {
    private short heartRate;
    private short breathRate;

    /**
     * Reads the live values that the monitor advertises after its name: at index the heart
     * rate, then the breath rate, one unsigned byte each.
     */
    public static RealTimeData parseData(int index, byte[] scanRecord) {
        RealTimeData data = new RealTimeData();
        data.setHeartRate((short) (scanRecord[index] & 0xFF));
        data.setBreathRate((short) (scanRecord[index + 1] & 0xFF));
        return data;
    }

    public short getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(short heartRate) {
        this.heartRate = heartRate;
    }

    public short getBreathRate() {
        return breathRate;
    }

    public void setBreathRate(short breathRate) {
        this.breathRate = breathRate;
    }

    @Override
    public String toString() {
        return "RealTimeData [heartRate=" + heartRate + ", breathRate=" + breathRate + "]";
    }
}
