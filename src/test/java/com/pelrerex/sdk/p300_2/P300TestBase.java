/*
 * Sets up each Robolectric test with Bluetooth on, a switched-on P300Monitor and the P300Helper,
 * and disconnects the helper after it; tests pass callback to helper calls, then read each result,
 * in arrival order, with next().
 */
package com.pelrerex.sdk.p300_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import cn.pelleto.app.devices.P300Monitor;

import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.interfs.IResultCallback;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.p300_2.domain.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A P300 stand-in switched on beside a phone with Bluetooth on; results land in a queue.
 */
public abstract class P300TestBase {
    static final String NAME = "P3-0018800095";
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    protected P300Monitor monitor;
    protected P300Helper helper;
    protected final BlockingQueue<CallbackData<?>> results = new LinkedBlockingQueue<>();
    protected final IResultCallback callback = cd -> results.add(cd);

    @Before
    public void switchOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        monitor = new P300Monitor(ADDRESS, NAME);
        monitor.switchOn();
        helper = P300Helper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void switchOff() {
        // Runs after every test, so a link from one test does not carry into the next.
        helper.disconnect();
    }

    @SuppressWarnings("unchecked")
    protected <T> CallbackData<T> next() throws InterruptedException {
        // poll gives null after 10 seconds, which the assertion turns into a failure instead of a
        // hang.
        CallbackData<?> cd = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result in time", cd);
        // Unchecked: a wrong T surfaces only later, as a ClassCastException where the result is
        // used.
        return (CallbackData<T>) cd;
    }

    protected DeviceInfo login() throws InterruptedException {
        // The fifth argument is the current time in whole seconds since the epoch, narrowed to
        // int.
        helper.login(NAME, ADDRESS, 3, (int) (System.currentTimeMillis() / 1000), 28800, 0, 5000, callback);
        CallbackData<DeviceInfo> cd = next();
        // Takes the oldest queued result, so one left over from an earlier call would fail these
        // checks.
        assertEquals(IDeviceManager.METHOD_LOGIN, cd.getCallbackType());
        assertEquals(0, cd.getStatus());
        return cd.getResult();
    }
}
