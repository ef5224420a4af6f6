/*
 * Runs the app's three device flows end to end under Robolectric and prints what comes back
 * instead of asserting. Thermometer readings and a scale measurement reach the subscribed onEvent
 * through EventBus. Each P300Helper job goes through p300, which hands the job a queuing callback
 * and then waits up to ten seconds for the next queued result. Before login the monitor is given
 * an eight-hour night two days back and a one-hour nap three hours ago, so the history download
 * and the last-24-hour query have minutes to return. Jobs run strictly one after another.
 */
package cn.pelleto.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import cn.pelleto.app.devices.GrowthScale;
import cn.pelleto.app.devices.P300Monitor;
import cn.pelleto.app.devices.Wt1Thermometer;
import cn.pelleto.app.event.EventCenter;

import com.pelrerex.sdk.interfs.IResultCallback;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.p300_2.P300Helper;
import com.pelrerex.sdk.p300_2.domain.HistoryData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The README's example: the app under Robolectric, the phone's Bluetooth on, the three device
 * stand-ins switched on, and the app's jobs called with this input. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final BlockingQueue<CallbackData<?>> results = new LinkedBlockingQueue<>();

    @Subscribe
    public void onEvent(EventCenter event) {
        System.out.println("event " + event.getEventCode() + " " + event.getData());
    }

    /**
     * The result taken is simply the next one queued, so a job with an empty call just waits for a
     * result the monitor pushes, such as real-time data or upgrade progress. A list result is
     * printed one day per line.
     */
    private CallbackData<?> p300(String job, Consumer<IResultCallback> call) throws InterruptedException {
        call.accept(cd -> results.add(cd));
        CallbackData<?> cd = results.poll(10, TimeUnit.SECONDS);
        Object result = cd.getResult();
        if (result instanceof List) {
            for (Object day : (List<?>) result) {
                System.out.println("p300 " + job + " type=" + cd.getCallbackType() + " status=" + cd.getStatus()
                        + " result=" + history((HistoryData) day));
            }
            return cd;
        }
        System.out.println("p300 " + job + " type=" + cd.getCallbackType() + " status=" + cd.getStatus()
                + " result=" + (result instanceof HistoryData ? history((HistoryData) result) : result));
        return cd;
    }

    /**
     * Prints only summary and analysis, leaving out the per-minute detail arrays.
     */
    private static String history(HistoryData data) {
        return data.getSummary() + " " + data.getAnalysis();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EventBus.getDefault().register(this);

        Wt1Thermometer thermometer = new Wt1Thermometer("00:11:22:33:44:01", App.mBLTSN);
        thermometer.switchOn();
        BLTConnectionUtils.connect();
        thermometer.advertise();
        thermometer.sendTemperature(36.57);
        thermometer.sendTemperature(38.2);
        thermometer.sendBattery(85);
        BLTConnectionUtils.disconnect();

        // As in the scale tests, a scale built with 4 is linked, while one built with 3 is passed
        // over.
        GrowthScale scale = new GrowthScale("00:11:22:33:44:02", 4);
        scale.switchOn();
        GrowConnectionUtils.connect();
        scale.advertise();
        scale.sendMeasurement(9.85, 72.5);
        GrowConnectionUtils.disconnect();

        String address = "00:11:22:33:44:03";
        P300Monitor monitor = new P300Monitor(address, App.sleepDeviceName);
        monitor.switchOn();
        monitor.setBattery(76, false);
        // The night starts at 22:00 local time two days ago. Seconds and milliseconds are kept
        // from now, so start need not fall on a whole minute.
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DAY_OF_MONTH, -2);
        night.set(Calendar.HOUR_OF_DAY, 22);
        night.set(Calendar.MINUTE, 0);
        int start = (int) (night.getTimeInMillis() / 1000);
        // 480 minutes at one reading a minute: heart rate cycles through 58 to 64 (i % 7) and
        // breath rate through 14 to 16 (i % 3).
        for (int i = 0; i < 8 * 60; i++) {
            monitor.storeMinute(start + i * 60, 58 + i % 7, 14 + i % 3, 1, 2);
        }
        // The nap starts three hours ago and lies inside the last 24 hours.
        int nap = (int) (System.currentTimeMillis() / 1000) - 3 * 3600;
        for (int i = 0; i < 60; i++) {
            monitor.storeMinute(nap + i * 60, 70, 20, 1, 1);
        }

        P300Helper helper = P300Helper.getInstance(app);
        int now = (int) (System.currentTimeMillis() / 1000);
        // Raw offset without daylight saving, in seconds. The daylight-saving part goes in
        // separately as App.mDstOffset.
        int zone = TimeZone.getDefault().getRawOffset() / 1000;
        p300("login", cb -> helper.login(App.sleepDeviceName, address, App.mUserId, now, zone, App.mDstOffset, 5000, cb));
        p300("getDeviceInfo", cb -> helper.getDeviceInfo(3000, cb));
        p300("getBattery", cb -> helper.getBattery(3000, cb));
        // The arguments are in the order getAlarm's test reads back: enable, hour 7, minute 0,
        // duration 15, then repeat 0x7f.
        p300("setAlarm", cb -> helper.setAlarm(true, 7, 0, 15, 0x7f, cb));
        p300("getAlarm", cb -> helper.getAlarm(3000, cb));
        p300("setBirthday", cb -> helper.setBirthday(App.year, App.month, App.day, App.sex, cb));
        p300("getBirthday", cb -> helper.getBirthday(3000, cb));
        p300("startRealTimeData", cb -> helper.startRealTimeData(3000, false, cb));
        // Once real-time data is on, the monitor's advertisement carries heart rate 64 and breath
        // rate 16. The empty job after it waits for that pushed result.
        monitor.advertise(64, 16);
        p300("realTimeData", cb -> { });
        p300("stopRealTimeData", cb -> helper.stopRealTimeData(cb));
        // The helper reports no link while real-time data runs, so login is repeated before the
        // history download.
        p300("login", cb -> helper.login(App.sleepDeviceName, address, App.mUserId, now, zone, App.mDstOffset, 5000, cb));
        // Calendar counts months from 0, hence the + 1.
        p300("historyDownload", cb -> helper.historyDownload(night.get(Calendar.YEAR), night.get(Calendar.MONTH) + 1,
                night.get(Calendar.DAY_OF_MONTH), cb));
        p300("getLast24HourData", cb -> helper.getLast24HourData(6000, 0, cb));
        // 1500 bytes whose values run 0 to 255 over and over through the byte cast.
        byte[] image = new byte[1500];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // The upgrade gives several results, so it is started once with a queuing callback. Each
        // empty p300 call then takes the next progress value until it reaches 100.
        helper.upgradeDevice(0, 0, new ByteArrayInputStream(image), cd -> results.add(cd));
        for (int progress = 0; progress < 100; ) {
            progress = (Integer) p300("upgradeDevice", cb -> { }).getResult();
        }
        helper.disconnect();
        System.out.println("p300 disconnect connected=" + helper.isConnected());
        EventBus.getDefault().unregister(this);
    }
}
