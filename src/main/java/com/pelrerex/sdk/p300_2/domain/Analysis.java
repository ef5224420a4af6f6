package com.pelrerex.sdk.p300_2.domain;

/**
 * What the readings of a record show: the minutes with a reading and the average heart and breath rate over them.
 */
public class Analysis {
    private int validMinutes;
    private int averageHeartRate;
    private int averageBreathRate;

    public int getValidMinutes() {
        return validMinutes;
    }

    public void setValidMinutes(int validMinutes) {
        this.validMinutes = validMinutes;
    }

    public int getAverageHeartRate() {
        return averageHeartRate;
    }

    public void setAverageHeartRate(int averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    public int getAverageBreathRate() {
        return averageBreathRate;
    }

    public void setAverageBreathRate(int averageBreathRate) {
        this.averageBreathRate = averageBreathRate;
    }

    @Override
    public String toString() {
        return "Analysis [" + "validMinutes=" + validMinutes + ", " + "averageHeartRate=" + averageHeartRate + ", " + "averageBreathRate=" + averageBreathRate + "]";
    }
}
