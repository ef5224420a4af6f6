/*
 * Plain stand-in for a growth scale, in the format of the scale SDK's replacement: it advertises
 * 'S' 'S' and its device type (4 for a growth scale), and notifies the weight and height its
 * caller gives it on the characteristic 0000ffb2.
 */
package cn.pelleto.app.devices;

import java.util.UUID;

public class GrowthScale extends BleDeviceStandIn {

    private final int deviceType;

    public GrowthScale(String address, int deviceType) {
        super(address, "SENSSUN Growth", UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"));
        this.deviceType = deviceType;
    }

    public void advertise() {
        advertise(adStructure(0xFF, new byte[]{'S', 'S', (byte) deviceType}));
    }

    public boolean sendMeasurement(double kg, double cm) {
        int weight = (int) Math.round(kg * 100);
        int height = (int) Math.round(cm * 10);
        return notifyApp(new byte[]{(byte) 0xA5, (byte) (weight >> 8), (byte) weight, (byte) (height >> 8), (byte) height});
    }
}
