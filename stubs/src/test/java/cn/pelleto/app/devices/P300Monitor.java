/*
 * Plain stand-in for a P300 sleep monitor. It advertises its 13-byte name and its live heart and
 * breath rate in its manufacturer data, accepts the GATT connection on the SDK's service, checks
 * each frame the SDK writes (header CRC8 and frame CRC32, read with P300DevicePacket) and answers
 * it, on a thread of its own as a device does, from the state it keeps and the values its caller
 * gives it. Its answers and pushes are built with P300DevicePacket and sent in notifications of
 * at most 20 bytes.
 */
package cn.pelleto.app.devices;

import com.pelrerex.sdk.manager.ble.BleManager;
import com.pelrerex.sdk.manager.ble.DataPacket;
import com.pelrerex.sdk.p300_2.P300DevicePacket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class P300Monitor extends BleDeviceStandIn {

    private final String name;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "p300-stand-in");
        t.setDaemon(true);
        return t;
    });

    private volatile int battery = 80;
    private volatile byte charging;
    private byte sampling;
    private byte[] autoStart = new byte[4];
    private byte[] alarm = new byte[5];
    private byte[] birthday = new byte[4];
    private final TreeMap<Integer, int[]> minutes = new TreeMap<>();
    private byte[] image;
    private int chunks;
    private volatile boolean silent;
    private volatile byte lastSequence;

    /** Header sequences of the acknowledgements the SDK sent. */
    public final List<Byte> acks = new CopyOnWriteArrayList<>();
    /** Notice items (type, value) the SDK posted. */
    public final List<byte[]> notices = new CopyOnWriteArrayList<>();

    public P300Monitor(String address, String name) {
        super(address, name, BleManager.SERVICE_UUID, BleManager.DATA_UUID);
        this.name = name;
    }

    public void setBattery(int percent, boolean isCharging) {
        battery = percent;
        charging = (byte) (isCharging ? 1 : 0);
    }

    /**
     * Stores one minute's reading, at the minute of the given time in seconds.
     */
    public synchronized void storeMinute(int time, int heartRate, int breathRate, int status, int statusValue) {
        minutes.put(time / 60, new int[]{breathRate, heartRate, status, statusValue});
    }

    /** While silent the monitor reads every frame and answers none. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Header sequence of the last request or push the SDK wrote. */
    public byte lastSequence() {
        return lastSequence;
    }

    public synchronized byte[] image() {
        return image;
    }

    private byte[] nameBytes() {
        return Arrays.copyOf(name.getBytes(), 13);
    }

    public void advertise(int heartRate, int breathRate) {
        byte[] data = Arrays.copyOf(nameBytes(), 15);
        data[13] = (byte) heartRate;
        data[14] = (byte) breathRate;
        advertise(adStructure(0x01, new byte[]{0x06}), adStructure(0xFF, data));
    }

    @Override
    protected void onWrite(byte[] frame) {
        radio.execute(() -> receive(frame));
    }

    private void receive(byte[] frame) {
        P300DevicePacket.PacketHead head = new P300DevicePacket.PacketHead();
        if (frame.length < 12 || !head.parse(Arrays.copyOf(frame, 8)) || head.length != frame.length
                || !new P300DevicePacket().check(ByteBuffer.wrap(frame))) {
            return;
        }
        if (head.type == 0) {
            acks.add(head.senquence);
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(frame, 8, frame.length - 12);
        byte msgType = in.get();
        short msgSequence = in.getShort();
        lastSequence = head.senquence;
        if (silent) {
            return;
        }
        if (head.type == 1) {
            if (msgType == P300DevicePacket.PacketMsgType.MSG_NOTICE) {
                for (int i = in.get(); i > 0; i--) {
                    notices.add(new byte[]{in.get(), in.get()});
                }
            }
            send((byte) 0, head.senquence, msgType, msgSequence, new byte[]{0});
        } else if (head.type == 2) {
            send((byte) 3, head.senquence, msgType, msgSequence, answer(msgType, in));
        }
    }

    /**
     * The response content to a request: the response code, then what the request asks for.
     */
    private synchronized byte[] answer(byte msgType, ByteBuffer in) {
        ByteBuffer out = ByteBuffer.allocate(1024);
        out.put((byte) 0);
        switch (msgType) {
            case P300DevicePacket.PacketMsgType.MSG_LOGIN:
                byte[] id = new byte[13];
                in.get(id);
                int timestamp = in.getInt();
                if (!Arrays.equals(id, nameBytes())) {
                    return new byte[]{P300DevicePacket.ErrType.MSG_ERROR_DEVICEID};
                }
                out.putInt(timestamp);
                break;
            case P300DevicePacket.PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO:
                out.put(new byte[]{1, 0, 2, 5}).putInt(1500000000).put(nameBytes());
                break;
            case P300DevicePacket.PacketMsgType.MSG_DEVICE_GET_POWER_STATUS:
                out.put(charging).put((byte) battery);
                break;
            case P300DevicePacket.PacketMsgType.MSG_DEVICE_VERSION:
                out.put(new byte[]{1, 0, 2, 5});
                break;
            case P300DevicePacket.PacketMsgType.MSG_DEVICE_SET_SAMPLING:
                in.getInt();
                sampling = in.get();
                break;
            case P300DevicePacket.PacketMsgType.MSG_DEVICE_GET_SAMPLING:
                out.put(sampling);
                break;
            case P300DevicePacket.PacketMsgType.MSG_SET_AUTO_COLLECT:
                in.get(autoStart);
                break;
            case P300DevicePacket.PacketMsgType.MSG_GET_AUTO_COLLECT:
                out.put(autoStart);
                break;
            case P300DevicePacket.PacketMsgType.MSG_SET_ALARM:
                in.get(alarm);
                break;
            case P300DevicePacket.PacketMsgType.MSG_GET_ALARM:
                out.put(alarm);
                break;
            case P300DevicePacket.PacketMsgType.MSG_SET_BIRTHDAY:
                in.get(birthday);
                break;
            case P300DevicePacket.PacketMsgType.MSG_GET_BIRTHDAY:
                out.put(birthday);
                break;
            case P300DevicePacket.PacketMsgType.MSG_RESTORE_FACTORY_SETTING:
                sampling = 0;
                autoStart = new byte[4];
                alarm = new byte[5];
                birthday = new byte[4];
                minutes.clear();
                break;
            case P300DevicePacket.PacketMsgType.MSG_HISTORY_DATA_QUERY:
                summaries(in.get(), in.getInt(), in.getInt(), out);
                break;
            case P300DevicePacket.PacketMsgType.MSG_LAST_24_HOUR_DATA:
                dayChunk(in.getInt(), in.getInt(), in.getShort(), out);
                break;
            case P300DevicePacket.PacketMsgType.MSG_UPDATE_UP:
                if (in.get() == P300DevicePacket.UpdateMsgType.U_UP_SUMMARY) {
                    in.position(in.position() + 4);
                    image = new byte[in.getInt()];
                    chunks = 0;
                    out.putShort((short) 1);
                } else {
                    int offset = in.getInt();
                    in.get(image, offset, in.getShort());
                    out.putShort((short) ++chunks);
                }
                break;
            default:
                break;
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    /**
     * Summary query: one record a local day with stored minutes between start and end, from its
     * first stored minute.
     */
    private void summaries(byte type, int start, int end, ByteBuffer out) {
        Map<Integer, int[]> range = minutes.subMap(start / 60, true, end / 60, true);
        out.put(type);
        TreeMap<Integer, int[]> days = new TreeMap<>();
        Calendar c = Calendar.getInstance();
        for (int minute : range.keySet()) {
            c.setTimeInMillis(minute * 60000L);
            int day = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
            int[] record = days.computeIfAbsent(day, k -> new int[]{minute * 60, 0});
            record[1]++;
        }
        out.putShort((short) days.size());
        for (int[] record : days.values()) {
            out.putInt(record[0]).putShort((short) 60).putInt(record[1]).put((byte) 0);
        }
    }

    /**
     * At most 90 of the 1440 minutes that start at startTime, from startIndex on: breath rate,
     * heart rate, status and status value, one byte each, 0 where nothing is stored. No minutes
     * at all when none is stored from startIndex to the end of the 1440.
     */
    private void dayChunk(int startTime, int startIndex, short count, ByteBuffer out) {
        int rows = Math.min(count > 0 ? Math.min(count, 90) : 90, 24 * 60 - startIndex);
        if (minutes.subMap(startTime / 60 + startIndex, startTime / 60 + 24 * 60).isEmpty()) {
            rows = 0;
        }
        out.putInt(startTime).putInt(startIndex).putShort((short) rows);
        out.put(new byte[]{4, 0, 1, 1, 1, 2, 1, 3, 1});
        for (int i = 0; i < rows; i++) {
            int[] values = minutes.getOrDefault(startTime / 60 + startIndex + i, new int[4]);
            for (int v : values) {
                out.put((byte) v);
            }
        }
    }

    public void pushExceptionState(int state) {
        push(P300DevicePacket.PacketMsgType.MSG_EXCEPTION_STATUS, new byte[]{0, (byte) state});
    }

    public void pushDeviceStatus(int type, int value) {
        push(P300DevicePacket.PacketMsgType.MSG_DEVICE_STATUS, new byte[]{1, (byte) type, (byte) value});
    }

    public void pushBattery() {
        push(P300DevicePacket.PacketMsgType.MSG_DEVICE_GET_POWER_STATUS, new byte[]{0, charging, (byte) battery});
    }

    public void pushSamplingStatus(int status) {
        push(P300DevicePacket.PacketMsgType.MSG_DEVICE_GET_SAMPLING, new byte[]{0, (byte) status});
    }

    public void pushRealtime(int heartRate, int breathRate) {
        ByteBuffer content = ByteBuffer.allocate(15);
        content.putInt((int) (System.currentTimeMillis() / 1000)).putShort((short) 0).putShort((short) 1);
        content.put(new byte[]{2, 0, 1, 1, 1, (byte) breathRate, (byte) heartRate});
        push(P300DevicePacket.PacketMsgType.MSG_REALTIME_DATA_UP, content.array());
    }

    private void push(byte msgType, byte[] content) {
        radio.execute(() -> send((byte) 1, DataPacket.BasePacketHead.getSenquence(), msgType,
                P300DevicePacket.PacketBody.getPackSenquence(), content));
    }

    /**
     * A whole frame as P300DevicePacket builds it.
     */
    public static byte[] frame(byte frameType, byte headSequence, byte msgType, short msgSequence, byte[] content) {
        P300DevicePacket packet = new P300DevicePacket();
        packet.msg = new P300DevicePacket.PacketBody(msgType, msgSequence, new P300DevicePacket.CommonReq(content));
        packet.fill(frameType, headSequence);
        return Arrays.copyOf(packet.buffer.array(), packet.buffer.limit());
    }

    private void send(byte frameType, byte headSequence, byte msgType, short msgSequence, byte[] content) {
        byte[] frame = frame(frameType, headSequence, msgType, msgSequence, content);
        for (int i = 0; i < frame.length; i += 20) {
            notifyApp(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }
}
