/*
 * Holds the user's birth date as three plain ints. No field is checked, so month and day numbering
 * is whatever the caller uses.
 */
package com.pelrerex.sdk.p300_2.domain;

/**
 * The user's date of birth.
 */
public class Birthday {
    private int year;
    private int month;
    private int day;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public String toString() {
        return "Birthday [" + "year=" + year + ", " + "month=" + month + ", " + "day=" + day + "]";
    }
}
