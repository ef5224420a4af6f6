/*
 * Holds a record's per-minute readings as four arrays that are meant to run in parallel, with
 * index i being minute i in each. Setters keep the array they are given, and getters return that
 * same array, so a caller's later changes show up here.
 */
package com.pelrerex.sdk.p300_2.domain;

/**
 * The readings of a record, one a minute: heart rate, breath rate, status and status value.
 */
public class Detail {
    /**
     * No length is checked against the other arrays, so mismatched lengths are stored as they are.
     */
    private int[] heartRate;
    private int[] breathRate;
    private int[] status;
    private int[] statusValue;

    public int[] getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int[] heartRate) {
        this.heartRate = heartRate;
    }

    public int[] getBreathRate() {
        return breathRate;
    }

    public void setBreathRate(int[] breathRate) {
        this.breathRate = breathRate;
    }

    public int[] getStatus() {
        return status;
    }

    public void setStatus(int[] status) {
        this.status = status;
    }

    public int[] getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(int[] statusValue) {
        this.statusValue = statusValue;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for an array that was never set.
        return "Detail [" + "heartRate=" + java.util.Arrays.toString(heartRate) + ", " + "breathRate=" + java.util.Arrays.toString(breathRate) + ", " + "status=" + java.util.Arrays.toString(status) + ", " + "statusValue=" + java.util.Arrays.toString(statusValue) + "]";
    }
}
