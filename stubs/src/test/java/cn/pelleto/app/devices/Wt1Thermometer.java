/*
 * Plain stand-in for a WT1 thermometer, in the format of the thermometer library's replacement:
 * it advertises 'W' 'T', device type 1, protocol version 1.0 and its serial, and notifies the
 * temperature and battery frames its caller gives it on the characteristic 0000ffe1.
 */
package cn.pelleto.app.devices;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Wt1Thermometer extends BleDeviceStandIn {

    private final String serial;

    public Wt1Thermometer(String address, String serial) {
        super(address, "WT1", UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        this.serial = serial;
    }

    public void advertise() {
        byte[] sn = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[4 + sn.length];
        data[0] = 'W';
        data[1] = 'T';
        data[2] = 1;
        data[3] = 10;
        System.arraycopy(sn, 0, data, 4, sn.length);
        advertise(adStructure(0x01, new byte[]{0x06}), adStructure(0xFF, data));
    }

    public boolean sendTemperature(double celsius) {
        int hundredths = (int) Math.round(celsius * 100);
        return notifyApp(new byte[]{(byte) 0xAA, 0x01, (byte) (hundredths >> 8), (byte) hundredths});
    }

    public boolean sendBattery(int percent) {
        return notifyApp(new byte[]{(byte) 0xAA, 0x02, (byte) percent});
    }
}
