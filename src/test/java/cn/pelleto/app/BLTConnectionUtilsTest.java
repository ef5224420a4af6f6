/*
 * Drives BLTConnectionUtils against Wt1Thermometer objects and checks the events EventRecorder
 * takes from EventBus. Code 22 carries the link state as "1" or "0", code 2 a temperature with two
 * decimals, and code 21 the battery level. Each test starts with Bluetooth on, a thermometer
 * holding App.mBLTSN switched on and the recorder registered. Teardown unregisters and
 * disconnects, so the next test starts unlinked. A thermometer with another serial is passed over,
 * and a closed or dropped link is made again by a later connect.
 */
package cn.pelleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import cn.pelleto.app.devices.Wt1Thermometer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLTConnectionUtilsTest {

    private final EventRecorder recorder = new EventRecorder();
    private Wt1Thermometer thermometer;

    @Before
    public void switchOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        thermometer = new Wt1Thermometer("AA:BB:CC:DD:EE:10", App.mBLTSN);
        thermometer.switchOn();
        recorder.register();
    }

    @After
    public void switchOff() {
        recorder.unregister();
        BLTConnectionUtils.disconnect();
    }

    /**
     * Starts the scan, then advertises, and waits up to five seconds for the link-up event.
     */
    private void connect() throws InterruptedException {
        BLTConnectionUtils.connect();
        thermometer.advertise();
        recorder.expect(22, "1");
    }

    @Test
    public void connectsToTheConfiguredSerialAndPostsReadings() throws Exception {
        Wt1Thermometer other = new Wt1Thermometer("AA:BB:CC:DD:EE:11", "999000111");
        other.switchOn();
        BLTConnectionUtils.connect();
        other.advertise();
        assertFalse(other.isConnected());
        // No event at all, so the other serial neither links nor posts.
        assertTrue(recorder.events.isEmpty());

        thermometer.advertise();
        recorder.expect(22, "1");
        assertTrue(thermometer.sendTemperature(36.57));
        recorder.expect(2, "36.57");
        thermometer.sendTemperature(38.2);
        // 38.2 is posted padded to two decimals.
        recorder.expect(2, "38.20");
        thermometer.sendBattery(85);
        recorder.expect(21, "85");
    }

    @Test
    public void disconnectPostsTheLinkStateAndAllowsAnotherConnect() throws Exception {
        connect();
        BLTConnectionUtils.disconnect();
        recorder.expect(22, "0");
        assertFalse(thermometer.isConnected());
        connect();
        assertTrue(thermometer.isConnected());
    }

    @Test
    public void aDroppedLinkIsFoundAgainByTheNextConnect() throws Exception {
        connect();
        thermometer.dropLink();
        recorder.expect(22, "0");
        connect();
        thermometer.sendTemperature(37.1);
        recorder.expect(2, "37.10");
    }

    @Test
    public void formatDouble4KeepsTwoDecimals() {
        // Zero and negative values give "0".
        assertEquals("0", BLTConnectionUtils.formatDouble4(0));
        assertEquals("0", BLTConnectionUtils.formatDouble4(-1.5));
        assertEquals("36.50", BLTConnectionUtils.formatDouble4(36.5));
        // 36.576 rounds up to 36.58.
        assertEquals("36.58", BLTConnectionUtils.formatDouble4(36.576));
        // A value under 1 loses its leading zero, so 0.5 shows as ".50".
        assertEquals(".50", BLTConnectionUtils.formatDouble4(0.5));
    }
}
