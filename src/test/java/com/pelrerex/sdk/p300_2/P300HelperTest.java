/*
 * Exercises P300Helper's callback API against a P300Monitor. It covers login and connection
 * states, device info, version and battery, alarm and birthday, factory reset, real-time data from
 * advertisements, firmware upgrade from files and streams, history download, the last 24 hours,
 * disconnect and release, and one pending call per type. Every test except the Bluetooth-off one
 * uses the inherited login. Results reach the inherited callback and are taken with next in
 * arrival order. History tests store minutes in the monitor before login and check the days and
 * averages against what was stored.
 */
package com.pelrerex.sdk.p300_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelrerex.sdk.interfs.IConnectionStateCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.interfs.IMonitorManager;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.p300_2.domain.AlarmConfig;
import com.pelrerex.sdk.p300_2.domain.BatteryBean;
import com.pelrerex.sdk.p300_2.domain.Birthday;
import com.pelrerex.sdk.p300_2.domain.DeviceInfo;
import com.pelrerex.sdk.p300_2.domain.HistoryData;
import com.pelrerex.sdk.p300_2.domain.RealTimeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class P300HelperTest extends P300TestBase {

    @Test
    public void loginConnectsAndReportsTheDevice() throws Exception {
        // A copy-on-write list, so states added from a callback thread are seen by the test.
        List<CONNECTION_STATE> states = new CopyOnWriteArrayList<>();
        IConnectionStateCallback listener = (manager, state) -> states.add(state);
        helper.addConnectionStateCallback(listener);
        DeviceInfo info = login();
        assertEquals(NAME, info.getDeviceId());
        assertEquals("2.05", info.getHardwareVersion());
        assertTrue(helper.isConnected());
        helper.removeConnectionStateCallback(listener);
        helper.disconnect();
        // Only CONNECTED is recorded, because the listener was removed before disconnect.
        assertEquals(List.of(CONNECTION_STATE.CONNECTED), states);
    }

    @Test
    public void loginWithBluetoothOffGivesMinus4() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        helper.login(NAME, ADDRESS, 3, 0, 0, 0, 5000, callback);
        CallbackData<?> cd = next();
        assertEquals(IDeviceManager.METHOD_LOGIN, cd.getCallbackType());
        // With Bluetooth off, login answers -4 and the monitor is never linked.
        assertEquals(-4, cd.getStatus());
        assertFalse(monitor.isConnected());
    }

    @Test
    public void readsDeviceInfoVersionAndBattery() throws Exception {
        login();
        helper.getDeviceInfo(3000, callback);
        DeviceInfo info = this.<DeviceInfo>next().getResult();
        assertEquals(NAME, info.getDeviceId());
        assertEquals("2.05", info.getHardwareVersion());
        helper.getDeviceVersion(3000, callback);
        assertEquals("01.02.05", next().getResult());
        // Battery 64 with the second argument true reads back as charging state 1.
        monitor.setBattery(64, true);
        helper.getBattery(3000, callback);
        BatteryBean battery = this.<BatteryBean>next().getResult();
        assertEquals(64, battery.getQuantity());
        assertEquals(1, battery.getChargingState());
    }

    @Test
    public void alarmAndBirthdayAreSetThenRead() throws Exception {
        login();
        // Alarm at 06:45 lasting 20 with repeat 0x7f. Each value reads back as it was set.
        helper.setAlarm(true, 6, 45, 20, 0x7f, callback);
        assertEquals(IMonitorManager.METHOD_ALARM_SET, next().getCallbackType());
        helper.getAlarm(3000, callback);
        AlarmConfig alarm = this.<AlarmConfig>next().getResult();
        assertTrue(alarm.isEnable());
        assertEquals(6, alarm.getHour());
        assertEquals(45, alarm.getMinute());
        assertEquals(20, alarm.getDuration());

        // The last argument is the sex value; only year, month and day are read back.
        helper.setBirthday(2018, 12, 28, 1, callback);
        assertEquals(0, next().getStatus());
        helper.getBirthday(3000, callback);
        Birthday birthday = this.<Birthday>next().getResult();
        assertEquals(2018, birthday.getYear());
        assertEquals(12, birthday.getMonth());
        assertEquals(28, birthday.getDay());
    }

    @Test
    public void restoreFactorySettingsClearsTheAlarm() throws Exception {
        login();
        // The alarm is enabled first, so the reset shows as a disabled alarm afterwards; next
        // discards the set result.
        helper.setAlarm(true, 6, 45, 20, 0, callback);
        next();
        helper.restoreFactorySettings(3000, callback);
        CallbackData<?> cd = next();
        assertEquals(IDeviceManager.METHOD_RESTORE_FACTORY_SETTING, cd.getCallbackType());
        assertEquals(0, cd.getStatus());
        helper.getAlarm(3000, callback);
        assertFalse(this.<AlarmConfig>next().getResult().isEnable());
    }

    @Test
    public void realTimeDataComesFromTheLoggedInMonitorOnly() throws Exception {
        login();
        helper.startRealTimeData(2000, false, callback);
        assertEquals(IMonitorManager.METHOD_REALTIME_DATA_OPEN, next().getCallbackType());
        // Once real-time data starts, the helper reports no link. Live values come from
        // advertisements, not from the connection.
        assertFalse(helper.isConnected());
        // An advertisement from another monitor name is ignored. The first result is the logged-in
        // monitor's 62 and 17.
        new cn.pelleto.app.devices.P300Monitor("AA:BB:CC:DD:EE:02", "P3-0000000001").advertise(99, 9);
        monitor.advertise(62, 17);
        CallbackData<RealTimeData> cd = next();
        assertEquals(IMonitorManager.METHOD_REALTIME_DATA, cd.getCallbackType());
        assertEquals(62, cd.getResult().getHeartRate());
        assertEquals(17, cd.getResult().getBreathRate());

        // a scan that ends is started again while real-time data is on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Exactly one scan callback is held after the restart, so the old scan was replaced, not
        // added to.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());

        helper.stopRealTimeData(callback);
        assertEquals(IMonitorManager.METHOD_REALTIME_DATA_CLOSE, next().getCallbackType());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        monitor.advertise(70, 18);
        // Stopping removes the scan, so later advertisements give nothing.
        assertNull(results.poll());
    }

    @Test
    public void upgradeSendsTheWholeImage() throws Exception {
        login();
        byte[] image = new byte[1200];
        new Random(7).nextBytes(image);
        File file = File.createTempFile("p300", ".bin");
        Files.write(file.toPath(), image);
        helper.upgradeDevice(1, 2, file, callback);
        List<Integer> progress = new ArrayList<>();
        while (progress.isEmpty() || progress.get(progress.size() - 1) < 100) {
            CallbackData<Integer> cd = next();
            assertEquals(0, cd.getStatus());
            progress.add(cd.getResult());
        }
        // The values fit 512-byte chunks with progress rounded down: 512 × 100 / 1200 = 42, then
        // 1024 × 100 / 1200 = 85, then 100. The monitor ends holding the exact bytes.
        assertEquals(List.of(42, 85, 100), progress);
        assertArrayEquals(image, monitor.image());
        // the upgrade's slot is freed just after its callback at 100
        Thread.sleep(200);

        byte[] small = {1, 2, 3, 4, 5};
        helper.upgradeDevice(0, 0, new ByteArrayInputStream(small), callback);
        // Five bytes fit in one chunk, so progress reports 100 at once.
        assertEquals(100, next().getResult());
        assertArrayEquals(small, monitor.image());
        Thread.sleep(200);

        helper.upgradeDevice(0, 0, new File(file.getPath() + ".missing"), callback);
        CallbackData<?> missing = next();
        assertEquals(IDeviceManager.METHOD_UPGRADE, missing.getCallbackType());
        // A file that does not exist ends the upgrade with -3 under METHOD_UPGRADE.
        assertEquals(-3, missing.getStatus());
    }

    @Test
    public void upgradeReadsEachChunkWholeAndReportsAFailedRead() throws Exception {
        login();
        byte[] image = new byte[700];
        new Random(3).nextBytes(image);
        // a stream that gives at most 100 bytes a read
        helper.upgradeDevice(0, 0, new ByteArrayInputStream(image) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        }, callback);
        // Each read gives at most 100 bytes, yet the first progress is 73 (512 × 100 / 700). So a
        // chunk is filled by repeated reads before it is sent.
        assertEquals(73, next().getResult());
        assertEquals(100, next().getResult());
        assertArrayEquals(image, monitor.image());
        Thread.sleep(200);

        // available claims 600 bytes but every read throws, since InputStream's bulk read calls
        // read(). The failure comes back as -3.
        helper.upgradeDevice(0, 0, new InputStream() {
            @Override
            public int available() {
                return 600;
            }

            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        }, callback);
        CallbackData<?> failed = next();
        assertEquals(IDeviceManager.METHOD_UPGRADE, failed.getCallbackType());
        assertEquals(-3, failed.getStatus());
        // the failed upgrade frees its slot for the next
        helper.upgradeDevice(0, 0, new ByteArrayInputStream(new byte[5]), callback);
        assertEquals(100, next().getResult());
    }

    @Test
    public void historyDownloadGivesOneRecordADay() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        day.set(Calendar.HOUR_OF_DAY, 1);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        // Three days back at 01:00:00 local time. The 100 minutes stored from there alternate
        // heart rates 60 and 70 and breath rates 14 and 16, so the averages are 65 and 15.
        int first = (int) (day.getTimeInMillis() / 1000);
        for (int i = 0; i < 100; i++) {
            monitor.storeMinute(first + i * 60, 60 + i % 2 * 10, 14 + i % 2 * 2, 1, 2);
        }
        // the day between holds nothing: the monitor answers it with no minutes
        monitor.storeMinute(first + 2 * 86400, 130, 20, 1, 2);
        login();
        helper.historyDownload(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), callback);
        CallbackData<List<HistoryData>> cd = next();
        assertEquals(IMonitorManager.METHOD_SYNC_DATA, cd.getCallbackType());
        List<HistoryData> days = cd.getResult();
        // Three records: the asked day, the empty day between, and the day holding the one minute
        // at 130.
        assertEquals(3, days.size());
        HistoryData firstDay = days.get(0);
        day.set(Calendar.HOUR_OF_DAY, 0);
        // A record starts at local midnight. SECOND is 0 and the division drops the milliseconds,
        // so the start time matches exactly.
        assertEquals(day.getTimeInMillis() / 1000, firstDay.getSummary().getStartTime());
        // Detail indexes count minutes from midnight: index 60 is 01:00, the first stored minute
        // (60), and index 61 is the next one (70).
        assertEquals(60, firstDay.getDetail().getHeartRate()[60]);
        assertEquals(70, firstDay.getDetail().getHeartRate()[61]);
        assertEquals(100, firstDay.getAnalysis().getValidMinutes());
        assertEquals(65, firstDay.getAnalysis().getAverageHeartRate());
        assertEquals(15, firstDay.getAnalysis().getAverageBreathRate());
        assertEquals(0, days.get(1).getAnalysis().getValidMinutes());
        assertEquals(1, days.get(2).getAnalysis().getValidMinutes());
        assertEquals(130, days.get(2).getAnalysis().getAverageHeartRate());
    }

    @Test
    public void last24HoursEndNow() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        monitor.storeMinute(now - 3600, 72, 16, 1, 1);
        // One minute an hour ago and one 25 hours ago. Only the first falls inside the window,
        // which starts 86400 s before now, checked to within 2 s.
        monitor.storeMinute(now - 90000, 90, 30, 1, 1);
        login();
        helper.getLast24HourData(6000, 0, callback);
        CallbackData<HistoryData> cd = next();
        HistoryData data = cd.getResult();
        assertEquals(0, cd.getStatus());
        assertEquals(now - 86400, data.getSummary().getStartTime(), 2);
        assertEquals(1, data.getAnalysis().getValidMinutes());
        assertEquals(72, data.getAnalysis().getAverageHeartRate());
    }

    @Test
    public void disconnectAndReleaseDropTheLink() throws Exception {
        login();
        // Both disconnect and release drop the link on both sides, and login works again after
        // each.
        helper.disconnect();
        assertFalse(helper.isConnected());
        assertFalse(monitor.isConnected());
        login();
        helper.release();
        assertFalse(helper.isConnected());
        assertFalse(monitor.isConnected());
        login();
    }

    @Test
    public void oneCallOfATypeIsPendingAtATime() throws Exception {
        login();
        monitor.setSilent(true);
        List<CallbackData<?>> second = new CopyOnWriteArrayList<>();
        helper.getBattery(500, callback);
        helper.getBattery(500, cd -> second.add(cd));
        // With the monitor silent, the first getBattery ends with -3 after 500 ms. The second
        // call, made while the first was pending, never reaches its callback.
        assertEquals(-3, next().getStatus());
        assertTrue(second.isEmpty());
        monitor.setSilent(false);
        helper.getBattery(3000, callback);
        // After silence ends, a new call is answered with quantity 80, and the earlier second call
        // still gets nothing.
        assertEquals(80, this.<BatteryBean>next().getResult().getQuantity());
        assertTrue(second.isEmpty());
    }
}
