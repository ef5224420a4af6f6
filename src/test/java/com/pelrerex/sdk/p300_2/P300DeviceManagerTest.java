/*
 * Exercises P300DeviceManager directly against a P300Monitor. It covers requests with timeouts
 * whose answers come as CallbackData on the registered callback, unrequested pushes from the
 * monitor, the framing of raw notifications, refilling a packet, matching answers by sequence, and
 * error statuses. Before each test the shared instance is released and fetched again, given a
 * fresh callback and connected to ADDRESS as DEVICE_TYPE_BINATONE within five seconds. Results go
 * to the inherited results queue. await passes over results of other types, because pushes and
 * answers can arrive between them. Statuses checked here are 0 on success, -1 without a link, -3
 * when a silent monitor lets the wait run out, and -4 with Bluetooth off.
 */
package com.pelrerex.sdk.p300_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import cn.pelleto.app.devices.P300Monitor;

import com.pelrerex.sdk.interfs.IBaseCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.interfs.IMonitorManager;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DeviceType;
import com.pelrerex.sdk.p300_2.domain.RealTimeData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class P300DeviceManagerTest extends P300TestBase {

    private P300DeviceManager manager;

    /**
     * Only results are kept; state changes are ignored here.
     */
    private final IBaseCallback base = new IBaseCallback() {
        @Override
        public void onStateChanged(IDeviceManager m, CONNECTION_STATE state) {
        }

        @Override
        public void onResultCallback(CallbackData cd) {
            results.add(cd);
        }
    };

    @Before
    public void connect() {
        // a manager of its own, apart from the one P300Helper logs in with on each connection
        P300DeviceManager.getInstance(RuntimeEnvironment.getApplication()).release();
        manager = P300DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registCallBack(base);
        manager.connectDevice(ADDRESS, DeviceType.DEVICE_TYPE_BINATONE, 5000);
        // connectDevice has linked by the time it returns, as this assertion checks right away.
        assertTrue(manager.isConnected());
    }

    /**
     * The next result of this callback type; results of other types are passed over.
     */
    private CallbackData<?> await(int callbackType) throws InterruptedException {
        while (true) {
            CallbackData<?> cd = next();
            if (cd.getCallbackType() == callbackType) {
                return cd;
            }
        }
    }

    /**
     * Serialises the result's data into a 64-byte buffer and keeps only the bytes written, up to
     * the buffer's position.
     */
    private static byte[] raw(CallbackData<?> cd) {
        ByteBuffer buf = ByteBuffer.allocate(64);
        cd.getData().fillBuffer(buf);
        return Arrays.copyOf(buf.array(), buf.position());
    }

    @Test
    public void collectStartStopAndStatus() throws Exception {
        manager.collectStart(3000);
        assertEquals(0, await(IMonitorManager.METHOD_COLLECT_START).getStatus());
        manager.collectStatusGet(3000);
        // Status reads 1 while collecting and 0 after stop. The Syn variants return a boolean
        // instead of answering through the callback.
        assertEquals((byte) 1, await(IMonitorManager.METHOD_COLLECT_STATUS).getResult());
        manager.collectStop(3000);
        assertEquals(0, await(IMonitorManager.METHOD_COLLECT_STOP).getStatus());
        manager.collectStatusGet(3000);
        assertEquals((byte) 0, await(IMonitorManager.METHOD_COLLECT_STATUS).getResult());
        assertTrue(manager.collectStartSyn());
        assertTrue(manager.collectStopSyn());
    }

    @Test
    public void autoStartIsSetThenRead() throws Exception {
        // Auto start at 22:30 with repeat 0x7f. The packet read back holds enable as 1.
        manager.setAutoStart(true, 22, 30, 0x7f, 3000);
        assertEquals(0, await(IMonitorManager.METHOD_AUTO_START_SET).getStatus());
        manager.getAutoStartConfig(3000);
        P300DevicePacket.AutoCollectPacket config =
                (P300DevicePacket.AutoCollectPacket) await(IMonitorManager.METHOD_AUTO_START_GET).getResult();
        assertEquals(1, config.enable);
        assertEquals(22, config.hour);
        assertEquals(30, config.minute);
        assertEquals(0x7f, config.repeat);
    }

    @Test
    public void lowPowerWarningIsClosedByANotice() throws Exception {
        manager.closeLowPowerWarnning(3000);
        assertEquals(0, await(IMonitorManager.METHOD_WARNNING_LOW_ELECTR_CLOSE).getStatus());
        // Closing the warning is sent to the monitor as a notice. The first notice it records is
        // NOTICE_CLEAR_STATUS followed by 1.
        assertArrayEquals(new byte[]{P300DevicePacket.NoticeType.NOTICE_CLEAR_STATUS, 1}, monitor.notices.get(0));
    }

    @Test
    public void deviceOperGivesTheRawAnswer() {
        // Year 2018 as two big-endian bytes (0x07E2 = 7 × 256 + 226), then month 12 and day 28.
        byte[] birthday = {0x07, (byte) 0xE2, 12, 28};
        // This form of deviceOper returns its CallbackData directly. The five-argument form used
        // later answers through a callback instead.
        CallbackData<?> set = manager.deviceOper((byte) 2, P300DevicePacket.PacketMsgType.MSG_SET_BIRTHDAY, birthday, 3000);
        assertEquals(0, set.getStatus());
        assertEquals(IMonitorManager.METHOD_DEVICE_OPER, set.getCallbackType());
        CallbackData<?> get = manager.deviceOper((byte) 2, P300DevicePacket.PacketMsgType.MSG_GET_BIRTHDAY, new byte[0], 3000);
        // The answer is the raw body: a leading 0, then the stored birthday bytes.
        assertArrayEquals(new byte[]{0, 0x07, (byte) 0xE2, 12, 28}, raw(get));
    }

    @Test
    public void pushesReachTheCallback() throws Exception {
        // Each push comes without a request and is reported under the callback type of the
        // matching query.
        monitor.pushExceptionState(2);
        assertEquals((byte) 2, await(IMonitorManager.METHOD_EXCEPTION_STATE).getResult());
        monitor.setBattery(30, true);
        monitor.pushBattery();
        assertEquals((byte) 30, await(IMonitorManager.METHOD_ELECTR_GET).getResult());
        monitor.pushSamplingStatus(1);
        assertEquals((byte) 1, await(IMonitorManager.METHOD_COLLECT_STATUS).getResult());
        monitor.pushRealtime(61, 15);
        RealTimeData live = (RealTimeData) await(IMonitorManager.METHOD_REALTIME_DATA).getResult();
        assertEquals(61, live.getHeartRate());
        assertEquals(15, live.getBreathRate());

        // a device status is acknowledged with its header sequence
        monitor.pushDeviceStatus(P300DevicePacket.DeviceStatusType.DEV_LOW_POWER, 1);
        // A device status has no callback type of its own and comes as type 0 with msg type
        // MSG_DEVICE_STATUS.
        CallbackData<?> status = await(0);
        assertEquals(P300DevicePacket.PacketMsgType.MSG_DEVICE_STATUS, status.getMsgType());
        assertArrayEquals(new byte[]{1, 1, 1}, raw(status));
        // The acknowledgement may reach the monitor after the callback, so the test polls for up
        // to one second (50 × 20 ms).
        for (int i = 0; i < 50 && monitor.acks.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, monitor.acks.size());
    }

    /**
     * Builds an exception-status frame, passing sequence as both the byte and the short argument,
     * with a body of 0 followed by the state.
     */
    private static byte[] exceptionFrame(int sequence, int state) {
        return P300Monitor.frame((byte) 1, (byte) sequence, P300DevicePacket.PacketMsgType.MSG_EXCEPTION_STATUS,
                (short) sequence, new byte[]{0, (byte) state});
    }

    @Test
    public void framesAreFoundAcrossAndWithinNotifications() throws Exception {
        byte[] one = exceptionFrame(101, 3);
        // Fed one byte per call, the frame is still assembled across calls and reported once it is
        // complete.
        for (byte b : one) {
            manager.handleData(new byte[]{b});
        }
        assertEquals((byte) 3, await(IMonitorManager.METHOD_EXCEPTION_STATE).getResult());

        byte[] bad = exceptionFrame(102, 4);
        // The flipped bit damages this frame. The three junk bytes put before it and the damaged
        // frame itself give no result, while the two good frames after them are still found in the
        // same notification.
        bad[bad.length - 6] ^= 0x10;
        byte[] two = exceptionFrame(103, 5);
        byte[] three = exceptionFrame(104, 6);
        ByteBuffer all = ByteBuffer.allocate(bad.length + two.length + three.length + 3);
        all.put(new byte[]{7, 0x12, 0x12}).put(bad).put(two).put(three);
        manager.handleData(all.array());
        assertEquals((byte) 5, await(IMonitorManager.METHOD_EXCEPTION_STATE).getResult());
        assertEquals((byte) 6, await(IMonitorManager.METHOD_EXCEPTION_STATE).getResult());
        // Nothing else was queued.
        assertNull(results.poll());
    }

    @Test
    public void aPacketIsFilledAgainWithALargerBody() {
        P300DevicePacket packet = new P300DevicePacket();
        packet.msg = new P300DevicePacket.PacketBody((byte) 28, (short) 1, new P300DevicePacket.CommonReq(new byte[2]));
        packet.fill((byte) 2, (byte) 1);
        packet.msg = new P300DevicePacket.PacketBody((byte) 28, (short) 2, new P300DevicePacket.CommonReq(new byte[40]));
        packet.fill((byte) 2, (byte) 2);
        // The second fill must regrow the buffer to the bigger body: 8 + 3 + 40 + 4 = 55 bytes.
        // The check over the refilled buffer still passes.
        assertEquals(8 + 3 + 40 + 4, packet.buffer.limit());
        assertTrue(packet.check(packet.buffer));
    }

    @Test
    public void answersAreMatchedBySequenceOrTimeOut() throws Exception {
        monitor.setSilent(true);
        // With the monitor silent, a 300 ms request ends with -3.
        assertEquals(-3, manager.deviceOper((byte) 2, (byte) 28, new byte[0], 300).getStatus());

        byte before = monitor.lastSequence();
        manager.deviceOper((byte) 2, (byte) 28, new byte[0], 5000, cd -> results.add(cd));
        // Waits until the monitor has seen the new request, by watching its last sequence change.
        while (monitor.lastSequence() == before) {
            Thread.sleep(10);
        }
        byte sequence = monitor.lastSequence();
        manager.handleData(P300Monitor.frame((byte) 3, (byte) (sequence + 1), (byte) 28, (short) 1, new byte[]{0, 0, 10}));
        // An answer whose sequence is one past the request's is not matched, so nothing arrives
        // within 300 ms.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        // The answer carrying the request's own sequence completes it, and its raw body is
        // delivered.
        manager.handleData(P300Monitor.frame((byte) 3, sequence, (byte) 28, (short) 1, new byte[]{0, 1, 90}));
        CallbackData<?> cd = await(IMonitorManager.METHOD_DEVICE_OPER);
        assertEquals(0, cd.getStatus());
        assertArrayEquals(new byte[]{0, 1, 90}, raw(cd));
        monitor.setSilent(false);
    }

    @Test
    public void requestsNeedALinkAndBluetooth() throws Exception {
        manager.disconnect();
        manager.electrGet(3000);
        assertEquals(-1, await(IMonitorManager.METHOD_ELECTR_GET).getStatus());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.getDeviceVersion(3000);
        // With both the link and Bluetooth missing, -4 comes back, so Bluetooth off is reported
        // before the missing link.
        assertEquals(-4, await(IDeviceManager.METHOD_DEVICE_VERSION_GET).getStatus());
    }
}
