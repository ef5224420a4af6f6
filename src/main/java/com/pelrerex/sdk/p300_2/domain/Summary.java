package com.pelrerex.sdk.p300_2.domain;

/**
 * A record of the monitor: its start in seconds since the epoch and its count of one-minute readings.
 */
public class Summary {
    private int startTime;
    private int recordCount;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    @Override
    public String toString() {
        return "Summary [" + "startTime=" + startTime + ", " + "recordCount=" + recordCount + "]";
    }
}
