/*
 * Holds the alarm settings that are read from and written to the monitor as plain values. No range
 * is checked, so hour, minute and duration pass through as given.
 */
package com.pelrerex.sdk.p300_2.domain;

/**
 * The alarm: whether it rings, its time and how long it rings, in minutes.
 */
public class AlarmConfig {
    private boolean enable;
    private int hour;
    private int minute;
    /**
     * Kept as an int with no bounds, so 0 or a negative value is stored as it is.
     */
    private int duration;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // Prints all four fields, for logging the values read from the device.
        return "AlarmConfig [" + "enable=" + enable + ", " + "hour=" + hour + ", " + "minute=" + minute + ", " + "duration=" + duration + "]";
    }
}
