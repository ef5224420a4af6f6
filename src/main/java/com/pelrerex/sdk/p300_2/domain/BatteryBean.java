/*
 * Holds the monitor's battery reading as two plain ints, stored and returned without any check.
 */
package com.pelrerex.sdk.p300_2.domain;

/**
 * The battery: charging state and charge in percent.
 */
public class BatteryBean {
    /**
     * Kept as a raw int. Its values are not mapped to states here.
     */
    private int chargingState;
    private int quantity;

    public int getChargingState() {
        return chargingState;
    }

    public void setChargingState(int chargingState) {
        this.chargingState = chargingState;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "BatteryBean [" + "chargingState=" + chargingState + ", " + "quantity=" + quantity + "]";
    }
}
