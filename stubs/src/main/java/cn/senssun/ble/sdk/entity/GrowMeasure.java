/*
 * Stand-in for the outside scale SDK's measurement (no package registry serves it): weight in kg
 * and height in cm.
 */
package cn.senssun.ble.sdk.entity;

public class GrowMeasure {
    private final double weight;
    private final double height;

    public GrowMeasure(double weight, double height) {
        this.weight = weight;
        this.height = height;
    }

    public String toJson() {
        return "{\"weight\":" + weight + ",\"height\":" + height + "}";
    }
}
