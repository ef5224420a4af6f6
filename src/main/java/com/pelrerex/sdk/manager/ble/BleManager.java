/*
 * Runs one GATT link to a device and turns it into request-and-answer calls. connectDevice
 * connects, discovers services and subscribes to the data characteristic, and only after that
 * reports CONNECTED. sendDevice has the subclass build a frame, registers the frame's header
 * sequence in mReceiveDataPack, writes the frame, and blocks until the answer with the same
 * sequence is offered back or the timeout runs out. Notifications reach handleData one at a time
 * under the manager's lock. Link state and results go out to every registered IBaseCallback, and
 * disconnect clears the link fields so that late callbacks from a dropped link stay silent.
 */
package com.pelrerex.sdk.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelrerex.sdk.interfs.IBaseCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DeviceType;
import com.pelrerex.sdk.util.SdkLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A device over Bluetooth LE GATT: one service whose data characteristic takes the frames the
 * app writes and notifies the frames the device sends. Subclasses build and read the frames.
 */
public abstract class BleManager implements IDeviceManager {

    /**
     * These are 16-bit UUIDs placed on the Bluetooth base UUID. The 0x2902 one is the standard
     * client characteristic configuration descriptor, which turns notifications on.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Timeout of a request that names none.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * The name comes from the runtime class, so log lines show the subclass name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Runs the jobs one after another, off the caller's thread.
     */
    protected static final ExecutorService sTheadExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ble-manager");
        // The thread is a daemon, so a pending job does not keep the process alive. The executor
        // is static and shared by every manager.
        t.setDaemon(true);
        return t;
    });

    /**
     * Set at the start of connectDevice, even when the connection then fails.
     */
    protected DeviceType deviceType;
    /**
     * Shared between the senders that wait for answers and the incoming side that offers them.
     */
    protected final ReceiveDataPack mReceiveDataPack = new ReceiveDataPack();

    private final Context mContext;
    /**
     * Posts the connect timeout, so it runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a callback can register while a report loops over a snapshot of the list.
     */
    private final List<IBaseCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Keeps setValue and writeCharacteristic together, so one thread cannot send bytes another
     * thread has just set.
     */
    private final Object mWriteLock = new Object();
    private BleHelper mBleHelper;
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCharacteristic mDataCharacteristic;
    private volatile boolean mConnected;
    /**
     * A non-null value means a connect attempt is pending. onConnectionStateChange, connectDevice
     * and disconnect use it as that mark.
     */
    private Runnable mConnectTimeout;

    public BleManager(Context context) {
        mContext = context;
    }

    /**
     * Gets each notified value, and is called under this manager's monitor, so two calls never
     * overlap.
     */
    public abstract void handleData(byte[] data);

    /**
     * sendDevice waits on the head.senquence of the packet returned here, so the packet's header
     * must carry the sequence the answer will echo.
     */
    public abstract DataPacket buildDataPacket(byte type, byte msgType, DataPacket.BasePacket packet);

    /**
     * Builds a frame with sequences given by the caller. ackDevice uses this to reply with the
     * device's own sequences.
     */
    public abstract DataPacket buildDataPacket(byte fType, byte hSenquence, byte mType, short mSenquence, DataPacket.BasePacket msg);

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            SdkLog.log(TAG + " onConnectionStateChange status:" + status + ",newState:" + newState);
            // Ignores events from an older GATT object once a newer one is stored, so a late drop
            // of the old link cannot tear down the new one. While mGatt is null, any object is
            // accepted.
            if (mGatt != null && gatt != mGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt;
                // CONNECTED is not reported yet. It waits until discovery finds the data
                // characteristic.
                gatt.discoverServices();
            } else if (mGatt != null || mConnectTimeout != null) {
                // A drop is reported only when there is a link or a pending attempt. After
                // disconnect has cleared both, a late callback does nothing.
                disconnect(true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(DATA_UUID);
            // setCharacteristicNotification only turns on local delivery. The descriptor write
            // below asks the device to send notifications.
            if (ch == null || !gatt.setCharacteristicNotification(ch, true)) {
                SdkLog.log(TAG + " no data characteristic");
                disconnect(true);
                return;
            }
            BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG_UUID);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
            // The characteristic is stored before mConnected is set, so when isConnected is true,
            // write has a characteristic. CONNECTED is reported once the descriptor write is
            // queued, without waiting for it to finish.
            mDataCharacteristic = ch;
            mConnected = true;
            // Stops the timeout from later firing and dropping a link that is already working.
            cancelConnectTimeout();
            callbackState(CONNECTION_STATE.CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            // Newer Android versions pass the value directly. The overload below reads it from the
            // characteristic, and both go through receive.
            receive(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            receive(ch.getValue());
        }
    };

    private void receive(byte[] value) {
        if (value != null) {
            // Locks the same monitor that getBleHelper uses.
            synchronized (this) {
                handleData(value);
            }
        }
    }

    /**
     * Connects over GATT, finds the data characteristic and subscribes to it, then reports
     * CONNECTED; a link that drops, or that is not up within timeout ms, reports DISCONNECT.
     */
    public void connectDevice(String address, DeviceType type, int timeout) {
        deviceType = type;
        // Drops any earlier link without a report, so a reconnect raises no DISCONNECT for the old
        // link.
        disconnect(false);
        if (!isBluetoothOpen()) {
            // With Bluetooth off, DISCONNECT is reported at once and no timeout is posted.
            callbackState(CONNECTION_STATE.DISCONNECT);
            return;
        }
        mConnectTimeout = new Runnable() {
            @Override
            public void run() {
                SdkLog.log(TAG + " connect timeout");
                // Because the attempt is still pending, this disconnect reports DISCONNECT even
                // when no GATT object is stored.
                disconnect(true);
            }
        };
        mHandler.postDelayed(mConnectTimeout, timeout);
        // getRemoteDevice throws IllegalArgumentException for a malformed address. With
        // autoConnect false, Android makes a direct connection attempt.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        // The link may come up, or fail, before connectGatt returns.
        if (mConnectTimeout != null) {
            // The object is stored only while the attempt is pending. If discovery already
            // finished, the callback stored it. If the attempt already failed, disconnect cleared
            // the timeout, and the object is not kept here.
            mGatt = gatt;
        }
    }

    private void cancelConnectTimeout() {
        if (mConnectTimeout != null) {
            mHandler.removeCallbacks(mConnectTimeout);
            // Null is the mark that no attempt is pending.
            mConnectTimeout = null;
        }
    }

    public CallbackData requestDevice(byte msgType, DataPacket.BasePacket packet) {
        return requestDevice(msgType, packet, DEFAULT_TIMEOUT);
    }

    public CallbackData requestDevice(byte msgType, DataPacket.BasePacket packet, int timeout) {
        // Frame type 2 is a request, and sendDevice expects a type 3 answer to it.
        return sendDevice((byte) 2, msgType, packet, timeout);
    }

    public CallbackData requestDevice(byte msgType, int timeout) {
        // An empty BasePacket writes no content bytes.
        return requestDevice(msgType, new DataPacket.BasePacket(), timeout);
    }

    public CallbackData postDevice(byte msgType, DataPacket.BasePacket packet, int timeout) {
        // Frame type 1 is a push, and sendDevice expects a type 0 acknowledgement to it.
        return sendDevice((byte) 1, msgType, packet, timeout);
    }

    /**
     * Writes the frame and waits up to timeout ms for the frame that answers it: the one with
     * the same header sequence, a response (type 3) to a request (type 2), an acknowledgement
     * (type 0) to a push (type 1). The result is the answer's content and the data its raw body.
     * Status -1: not connected; -3: no answer in time, or a response code that is not OK.
     */
    public CallbackData sendDevice(byte frameType, byte msgType, DataPacket.BasePacket packet, int timeout) {
        CallbackData cd = new CallbackData();
        // The callback type here is the protocol message type, not a METHOD_ code.
        cd.setCallbackType(msgType);
        cd.setFrameType(frameType);
        cd.setMsgType(msgType);
        if (!isConnected()) {
            cd.setStatus((short) -1);
            return cd;
        }
        DataPacket request = buildDataPacket(frameType, msgType, packet);
        byte senquence = request.head.senquence;
        // The sequence is registered before the write, because offer drops an answer when no one
        // waits for it. An answer that arrives quickly would otherwise be lost.
        BlockingQueue<DataPacket> answers = mReceiveDataPack.expect(senquence);
        DataPacket answer = null;
        // If the write is refused, there is no wait, answer stays null, and the status becomes -3.
        if (write(request)) {
            try {
                // Blocks the calling thread for up to timeout ms.
                answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. answer stays null, so the status is -3.
                Thread.currentThread().interrupt();
            }
        }
        // Removes the registration whether or not an answer came, so a late answer is dropped.
        mReceiveDataPack.cancel(senquence);
        // For example, frameType 1 expects type 0. Any other frame type, 2 included, expects type
        // 3.
        byte answerType = frameType == 1 ? (byte) 0 : (byte) 3;
        // For example, a type 3 answer whose content is a BaseRspPack with rspCode 1 gives -3.
        // When the content is not a BaseRspPack, only the answer type is checked.
        if (answer == null || answer.head.type != answerType
                || answer.msg.content instanceof DataPacket.BaseRspPack
                && ((DataPacket.BaseRspPack) answer.msg.content).rspCode != 0) {
            cd.setStatus((short) -3);
            return cd;
        }
        cd.setStatus((short) 0);
        // The result is whatever content object the subclass parsed. The data holds the same body
        // as raw bytes.
        cd.setResult(answer.msg.content);
        cd.setData(answer.msg.getPacketBody());
        return cd;
    }

    /**
     * Acknowledges a frame the device pushed; nothing is waited for.
     */
    public void ackDevice(byte hSenquence, byte msgType, short mSenquence, DataPacket.BaseRspPack rsp) {
        // Frame type 0 reuses the device's header and message sequences so the device can match
        // the acknowledgement. The write result is ignored.
        write(buildDataPacket((byte) 0, hSenquence, msgType, mSenquence, rsp));
    }

    private boolean write(DataPacket packet) {
        // The fields are read once, so a disconnect that nulls them in the meantime cannot break
        // this call.
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic ch = mDataCharacteristic;
        if (gatt == null || ch == null) {
            return false;
        }
        // Copies from index 0 up to the limit, which is only the filled bytes. array() needs a
        // buffer backed by an array.
        byte[] bytes = Arrays.copyOf(packet.buffer.array(), packet.buffer.limit());
        synchronized (mWriteLock) {
            ch.setValue(bytes);
            // Returns false when the stack refuses the write, and sendDevice then reports -3.
            return gatt.writeCharacteristic(ch);
        }
    }

    public void registCallBack(IBaseCallback callback) {
        // Ignores null, and ignores a callback that is already in the list by equals.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void dataCallback(CallbackData cd) {
        SdkLog.log(TAG + " dataCallback " + cd);
        // Each callback runs on the caller's thread, in the order it was registered.
        for (IBaseCallback callback : mCallbacks) {
            callback.onResultCallback(cd);
        }
    }

    protected void callbackState(CONNECTION_STATE state) {
        SdkLog.log(TAG + " callbackState " + state);
        for (IBaseCallback callback : mCallbacks) {
            // Passes this manager, so listeners can tell which device changed.
            callback.onStateChanged(this, state);
        }
    }

    public boolean isBluetoothOpen() {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected() {
        // True only from a successful discovery until disconnect.
        return mConnected;
    }

    public boolean checkBluetoothState() {
        return isBluetoothOpen() && isConnected();
    }

    /**
     * Reports -4 (Bluetooth off) or -1 (not connected) under callbackType and returns false, or
     * returns true when a request can go out.
     */
    public boolean checkBluetoothState(short callbackType) {
        // For example, Bluetooth off gives -4 even when there is also no link. Bluetooth on
        // without a link gives -1.
        short status = !isBluetoothOpen() ? (short) -4 : !isConnected() ? (short) -1 : 0;
        if (status == 0) {
            return true;
        }
        CallbackData cd = new CallbackData();
        cd.setCallbackType(callbackType);
        cd.setStatus(status);
        // The failure goes to every registered callback and is not returned to the caller.
        dataCallback(cd);
        return false;
    }

    public void disconnect() {
        disconnect(true);
    }

    /**
     * Drops the link; notifyState tells whether DISCONNECT is reported.
     */
    public void disconnect(boolean notifyState) {
        // Read before cancelConnectTimeout clears it. It separates a failed attempt, which is
        // reported, from having no link at all.
        boolean pending = mConnectTimeout != null;
        cancelConnectTimeout();
        BluetoothGatt gatt = mGatt;
        // Cleared before close, so GATT callbacks that arrive during close find neither a link nor
        // a pending attempt.
        mGatt = null;
        mDataCharacteristic = null;
        mConnected = false;
        if (gatt != null) {
            gatt.disconnect();
            // close releases the client after disconnect.
            gatt.close();
        }
        // For example, a second disconnect() finds no link and no attempt, so DISCONNECT is
        // reported only once.
        if ((gatt != null || pending) && notifyState) {
            callbackState(CONNECTION_STATE.DISCONNECT);
        }
    }

    /**
     * Stops scanning and drops the link, silently.
     */
    public void release() {
        // getBleHelper creates a helper if there is none, so release also works before any scan.
        getBleHelper().stopScan(false);
        disconnect(false);
    }

    public synchronized BleHelper getBleHelper() {
        // Lazily created. The synchronized method makes sure there is only one instance.
        if (mBleHelper == null) {
            mBleHelper = new BleHelper();
        }
        return mBleHelper;
    }

    /**
     * Where handleData leaves each answer for the sender waiting on its header sequence.
     */
    public static class ReceiveDataPack {
        /**
         * Keyed by the header sequence, which is a byte and so wraps after 256 frames. A later
         * expect on the same sequence replaces the waiting queue.
         */
        private final Map<Byte, BlockingQueue<DataPacket>> waiting = new ConcurrentHashMap<>();

        BlockingQueue<DataPacket> expect(byte sequence) {
            // Capacity 1, because each request takes one answer.
            BlockingQueue<DataPacket> queue = new ArrayBlockingQueue<>(1);
            waiting.put(sequence, queue);
            return queue;
        }

        void cancel(byte sequence) {
            waiting.remove(sequence);
        }

        /**
         * Hands the packet to the sender waiting on this sequence; dropped when none waits.
         */
        public void offer(DataPacket packet, byte sequence) {
            // Uses remove rather than get, so a second answer with the same sequence finds no one
            // waiting and is dropped.
            BlockingQueue<DataPacket> queue = waiting.remove(sequence);
            if (queue != null) {
                // A non-blocking offer, so the incoming side never waits on a sender.
                queue.offer(packet);
            }
        }
    }
}
