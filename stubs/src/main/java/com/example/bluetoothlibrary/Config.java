/*
 * Stand-in for the outside thermometer library's settings holder (no package registry serves
 * it): it keeps the peripheral being connected.
 */
package com.example.bluetoothlibrary;

import com.example.bluetoothlibrary.entity.Peripheral;

public class Config {

    private Peripheral connectPreipheralOpsition;

    public Peripheral getConnectPreipheralOpsition() {
        return connectPreipheralOpsition;
    }

    public void setConnectPreipheralOpsition(Peripheral peripheral) {
        this.connectPreipheralOpsition = peripheral;
    }
}
