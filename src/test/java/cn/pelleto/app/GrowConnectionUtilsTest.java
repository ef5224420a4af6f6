/*
 * Drives GrowConnectionUtils against GrowthScale objects and checks the events EventRecorder takes
 * from EventBus. Code 31 carries the link state: "1" is posted twice on each connect and "0" once
 * on disconnect. Code 3 carries a measurement as JSON with weight and height. A scale built with 3
 * instead of 4 is passed over. Each test starts with Bluetooth on, a scale switched on and the
 * recorder registered, and ends by unregistering and disconnecting.
 */
package cn.pelleto.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import cn.pelleto.app.devices.GrowthScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GrowConnectionUtilsTest {

    private final EventRecorder recorder = new EventRecorder();
    private GrowthScale scale;

    @Before
    public void switchOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scale = new GrowthScale("AA:BB:CC:DD:EE:20", 4);
        scale.switchOn();
        recorder.register();
    }

    @After
    public void switchOff() {
        recorder.unregister();
        GrowConnectionUtils.disconnect();
    }

    /**
     * Scanning is judged by whether the shadow adapter still holds any LE scan callback.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /**
     * Waits for both link-up events a connect posts.
     */
    private void connect() throws InterruptedException {
        GrowConnectionUtils.connect();
        scale.advertise();
        recorder.expect(31, "1");
        recorder.expect(31, "1");
    }

    @Test
    public void connectsToAGrowthScaleAndPostsMeasurements() throws Exception {
        GrowthScale other = new GrowthScale("AA:BB:CC:DD:EE:21", 3);
        other.switchOn();
        GrowConnectionUtils.connect();
        other.advertise();
        assertFalse(other.isConnected());
        assertTrue(recorder.events.isEmpty());

        // a scan that ends is started again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
        // After 6.1 s of idle main-looper time the scan is running again.
        assertTrue(scanning());

        scale.advertise();
        recorder.expect(31, "1");
        recorder.expect(31, "1");
        scale.sendMeasurement(9.85, 72.5);
        recorder.expect(3, "{\"weight\":9.85,\"height\":72.5}");
        // at most one measurement each 500 ms
        scale.sendMeasurement(9.9, 72.5);
        // 600 ms later the 500 ms window has passed, so 10.1 is posted. The next expect sees 10.1,
        // which shows 9.9, sent inside the window, gave no event.
        Thread.sleep(600);
        scale.sendMeasurement(10.1, 73.0);
        recorder.expect(3, "{\"weight\":10.1,\"height\":73.0}");
    }

    @Test
    public void disconnectDropsTheLinkAndStopsScanning() throws Exception {
        connect();
        GrowConnectionUtils.disconnect();
        recorder.expect(31, "0");
        assertFalse(scale.isConnected());
        // Disconnect ends the scan as well as the link.
        assertFalse(scanning());
    }

    @Test
    public void disconnectWithoutALinkStopsScanning() {
        GrowConnectionUtils.connect();
        GrowConnectionUtils.disconnect();
        assertFalse(scanning());
        // With no link there is no "0" event, yet scanning still stops.
        assertTrue(recorder.events.isEmpty());
    }
}
