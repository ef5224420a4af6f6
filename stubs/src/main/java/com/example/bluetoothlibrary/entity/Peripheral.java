/*
 * Stand-in for the outside thermometer library's peripheral bean (no package registry serves
 * it).
 */
package com.example.bluetoothlibrary.entity;

public class Peripheral {
    private String bluetooth;
    private String preipheralMAC;
    private String model;
    private String preipheralSN;
    private String name;
    private String brand;
    private String manufacturer;
    private int isActivation;
    private float protocolVer;
    private String remark;

    public void setBluetooth(String bluetooth) {
        this.bluetooth = bluetooth;
    }

    public String getPreipheralMAC() {
        return preipheralMAC;
    }

    public void setPreipheralMAC(String preipheralMAC) {
        this.preipheralMAC = preipheralMAC;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPreipheralSN(String preipheralSN) {
        this.preipheralSN = preipheralSN;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setIsActivation(int isActivation) {
        this.isActivation = isActivation;
    }

    public void setProtocolVer(float protocolVer) {
        this.protocolVer = protocolVer;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        return "Peripheral [bluetooth=" + bluetooth + ", mac=" + preipheralMAC + ", model=" + model + ", sn="
                + preipheralSN + ", name=" + name + ", brand=" + brand + ", manufacturer=" + manufacturer
                + ", isActivation=" + isActivation + ", protocolVer=" + protocolVer + ", remark=" + remark + "]";
    }
}
