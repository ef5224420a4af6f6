package com.pelrerex.sdk.manager;

/**
 * The device models the SDK talks to; the material number selects model-specific fields.
 */
public enum DeviceType {
    DEVICE_TYPE_BINATONE(1);

    private final int material;

    DeviceType(int material) {
        this.material = material;
    }

    public int getMaterial() {
        return material;
    }
}
