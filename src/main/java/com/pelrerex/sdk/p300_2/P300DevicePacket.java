/*
 * Builds and reads framed packets for a device protocol: an 8-byte header protected by a CRC-8, a
 * message type byte and 16-bit sequence (left out for acknowledgements), a typed payload, and a
 * trailing CRC-32 over every byte before it. Outgoing frames are made by setting msg to a
 * PacketBody wrapping a payload object and calling fill(). fill() writes the frame once to learn
 * its length, then rewrites the header with that length and stamps the CRC-32. Incoming frames go
 * through check() for the CRC-32 and parseBuffer(), where PacketHead reads the header and
 * PacketBody picks a payload class from the message type and the header's packet type before that
 * payload reads its own fields. The nested classes are those payloads and their constant sets;
 * none carries a length prefix, so the field order in each parseBuffer and fillBuffer is the wire
 * format itself.
 */
package com.pelrerex.sdk.p300_2;

import com.pelrerex.sdk.manager.CRC;
import com.pelrerex.sdk.manager.ble.DataPacket;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * Holds one frame in buffer, described by head, msg and crc32. One instance can be reused: fill()
 * and fillBuffer() clear and rewrite buffer each time, and parseBuffer() replaces head and msg
 * with fresh objects.
 */
public class P300DevicePacket extends DataPacket {

    private final static String TAG = "P300DevicePacket";

    /**
     * The default capacity of 2048 bytes bounds the largest frame fill() can build; a bigger
     * payload makes the ByteBuffer put calls throw BufferOverflowException. BIG_ENDIAN makes the
     * header length, sequence, payload numbers and CRC-32 come out most significant byte first.
     */
    public P300DevicePacket() {
        buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.BIG_ENDIAN);
        head = new PacketHead();
    }

    /**
     * Same as the default constructor but with a caller-chosen capacity. It must hold the 8-byte
     * header, the 3 bytes of message type and sequence for non-acknowledgement frames, the payload
     * and the 4-byte CRC-32.
     */
    public P300DevicePacket(int allocate) {
        buffer = ByteBuffer.allocate(allocate);
        buffer.order(ByteOrder.BIG_ENDIAN);
        head = new PacketHead();
    }

    /**
     * 校验数据包
     */
    @Override
    public boolean check(ByteBuffer packetData) {
        // The CRC-32 covers the backing array from index 0 up to limit - 4, so the frame must
        // start at array index 0 and limit must sit just after the trailing checksum. For a
        // 20-byte frame, bytes 0..15 are hashed and compared with the int read at index 16. A null
        // buffer fails.
        if (packetData != null) {
            CRC32 crc32 = new CRC32();
            crc32.update(packetData.array(), 0, packetData.limit() - 4);
            // getValue() returns the unsigned 32-bit checksum in a long. Masking and casting keeps
            // the same 32 bits as a signed int, so a checksum above 0x7FFFFFFF becomes a negative
            // int and still compares equal to what getInt() returns.
            int dataCrc = (int) (crc32.getValue() & 0xFFFFFFFFL);
            // Absolute read, so position is left untouched; the byte order of packetData decides
            // how the four bytes are combined.
            int packetCrc = packetData.getInt(packetData.limit() - 4);
            return dataCrc == packetCrc;
        }
        return false;
    }

    @Override
    public boolean parse(ByteBuffer packetData) {
        // Only a null buffer gives false; any non-null buffer is handed to parseBuffer() and
        // reported as true.
        if (packetData != null) {
            parseBuffer(packetData);
            return true;
        }

        return false;
    }

    @Override
    public ByteBuffer parseBuffer(ByteBuffer packetData) {
        // Fresh head and body objects are made on each call, so nothing from a previous frame
        // (payload, sequence, copied body bytes) carries over. The buffer's position must be at
        // the first header byte, because the header is read from there, while the CRC is read at
        // the absolute index limit - 4.
        head = new PacketHead();
        msg = new PacketBody();
        head.parseBuffer(packetData);
        // A null result means the header's packet type is refused for this message type, for
        // example a push frame carrying the login message type. crc32 is then left unread and null
        // is returned.
        if (msg.parseBuffer(head, packetData) == null) {
            return null;
        }
        crc32 = packetData.getInt(packetData.limit() - 4);
        return packetData;
    }

    @Override
    public boolean fill(byte type, byte senquence) {
        // Builds the frame in two passes. First the header is set with length 0 so that
        // fillBuffer() can lay out header, body and a placeholder CRC; the resulting position is
        // the full frame length. msg must already hold a PacketBody with content, because
        // fillBuffer() calls it with no check.
        if (head == null) {
            head = new PacketHead(0, type, senquence);
        } else {
            ((PacketHead) head).set(0, type, senquence);
        }

        // Example: 8 header bytes + 1 type + 2 sequence + a 5-byte payload + 4 CRC bytes leave the
        // position at 20.
        int len = fillBuffer(buffer).position();

        ((PacketHead) head).set(len, type, senquence);
        // The set() call above recomputed crc8 for the real length. Limiting to that length and
        // writing the header again replaces the length-0 header from the first pass;
        // PacketHead.fillBuffer() seeks to index 0 itself.
        buffer.limit(((PacketHead) head).length);
        buffer.position(0);
        ((PacketHead) head).fillBuffer(buffer);

        CRC32 crc32 = new CRC32();
        // With length 20, bytes 0..15 are hashed and the checksum is stored at absolute index 16
        // over the placeholder, and also kept in the crc32 field. The absolute putInt leaves
        // position at 8, right after the header, so the frame should be read from 0 to limit, not
        // by position.
        crc32.update(buffer.array(), 0, ((PacketHead) head).length - 4);
        this.crc32 = (int) (crc32.getValue() & 0xFFFFFFFFL);
        buffer.putInt(((PacketHead) head).length - 4, this.crc32);

        return true;
    }

    @Override
    public ByteBuffer fillBuffer(ByteBuffer buf) {
        // Clears first, so the packet always starts at index 0 and the limit of an earlier fill()
        // is lifted. The crc32 written here is whatever the field held from the last fill or
        // parse, and fill() overwrites it afterwards.
        buf.clear();
        head.fillBuffer(buf);
        msg.fillBuffer(head, buf);
        // This is a relative write that lands right after the payload, so the returned buffer's
        // position equals the total frame length that fill() reads back.
        buf.putInt(crc32);
        return buf;
    }

    @Override
    public String toString() {
        return "[TAG=" + TAG +
                ", head=" + head +
                ", msg=" + msg +
                ", crc32=" + crc32 +
                ", buffer=" + buffer +
                "]";
    }

    /**
     * Byte codes for acknowledgement results. Stored in a single byte, PACKAGE_ACK_UNKOWN is -1,
     * the byte 0xFF.
     */
    public static class ACKType {
        public final static byte PACKAGE_ACK_OK = 0x00; //收到正确包
        public final static byte PACKAGE_ACK_INVALID_TYPE = 0x01; //非法包类型
        public final static byte PACKAGE_ACK_INVALID_LENGTH = 0x02; //包长度异常
        public final static byte PACKAGE_ACK_INVALID_CHECK_SUM = 0x03; //校验和错误
        public final static byte PACKAGE_ACK_UNKOWN = -1; //未知
    }


    /**
     * Serves both directions. As an outgoing payload it writes five bytes, enable, hour, minute
     * and a two-byte duration, with no response code. When parsed it first reads the response code
     * through BaseRspPack, then the same five bytes only if that code is MSG_ERROR_OK.
     */
    public static class Alarm extends BaseRspPack {
        public byte enable;
        public byte hour;
        public byte minute;
        public short duration;

        public Alarm() {
            super();
        }

        /**
         * Arguments are narrowed by casting: hour and minute keep their low 8 bits and duration
         * its low 16, so a duration of 70000 is stored as 4464.
         */
        public Alarm(boolean enable, int hour, int minute, int duration) {
            this.enable = (byte) (enable ? 1 : 0);
            this.hour = (byte) hour;
            this.minute = (byte) minute;
            this.duration = (short) duration;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            super.parseBuffer(buf);
            // On a non-OK code no further bytes are read, and the fields keep their earlier
            // values.
            if (rspCode == ErrType.MSG_ERROR_OK) {
                this.enable = buf.get();//byte类型的无需转为无符号值
                this.hour = buf.get();
                this.minute = buf.get();
                this.duration = buf.getShort();
            }
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(enable);
            buf.put(hour);
            buf.put(minute);
            buf.putShort(duration);
            return buf;
        }
    }

    /**
     * autoGet starts at -1 as a marker. fillBuffer() writes the five bytes only when autoGet is
     * zero or more, so an instance from the no-argument constructor adds no payload. parseBuffer()
     * reads the same five bytes after an OK response code.
     */
    public static class AlarmPacket extends BaseRspPack {
        public byte autoGet = -1;
        public byte timeRange;
        public byte hourOfDay;
        public byte minute;
        public byte week;

        public AlarmPacket() {

        }

        /**
         * Bytes are stored as given, so a negative autoGet passed here also produces an empty
         * payload.
         */
        public AlarmPacket(byte autoGet, byte timeRange, byte hour, byte minute, byte week) {
            this.autoGet = autoGet;
            this.timeRange = timeRange;
            this.hourOfDay = hour;
            this.minute = minute;
            this.week = week;
        }

        /**
         * The boolean form always yields autoGet 0 or 1, so the five bytes are always written;
         * each int argument keeps only its low 8 bits.
         */
        public AlarmPacket(boolean autoGet, int timeRange, int hour, int minute, int week) {
            super();
            this.autoGet = (byte) (autoGet ? 1 : 0);
            this.timeRange = (byte) timeRange;
            this.hourOfDay = (byte) hour;
            this.minute = (byte) minute;
            this.week = (byte) week;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            super.parseBuffer(buffer);
            if (rspCode == ErrType.MSG_ERROR_OK) {
                autoGet = buffer.get();
                timeRange = buffer.get();
                hourOfDay = buffer.get();
                minute = buffer.get();
                week = buffer.get();
            }
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (autoGet >= 0) {
                buffer.put(autoGet);
                buffer.put(timeRange);
                buffer.put(hourOfDay);
                buffer.put(minute);
                buffer.put(week);
            }
            return buffer;
        }
    }

    /**
     * Four one-byte fields in the order enable, hour, minute, repeat. As with Alarm, they are
     * written without a response code and read only after an OK response code.
     */
    public static class AutoCollectPacket extends BaseRspPack {
        public byte enable;
        public byte hour;
        public byte minute;
        public byte repeat;

        public AutoCollectPacket() {
            super();
        }

        public AutoCollectPacket(boolean enable, int hour, int minute, int repeat) {
            super();
            this.enable = (byte) (enable ? 1 : 0);
            this.hour = (byte) hour;
            this.minute = (byte) minute;
            this.repeat = (byte) repeat;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            super.parseBuffer(buf);
            if (rspCode == ErrType.MSG_ERROR_OK) {
                this.enable = buf.get();//byte类型的无需转为无符号值
                this.hour = buf.get();
                this.minute = buf.get();
                this.repeat = buf.get();
            }
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(enable);
            buf.put(hour);
            buf.put(minute);
            buf.put(repeat);
            return buf;
        }
    }

    /**
     * Four bytes: a two-byte year, then month and day. The int constructor keeps the low 16 bits
     * of year, so years up to 32767 survive unchanged.
     */
    public static class BirthdayPacket extends BaseRspPack {
        public short year;
        public byte month;
        public byte day;

        public BirthdayPacket() {
            super();
        }

        public BirthdayPacket(int year, int month, int day) {
            super();
            this.year = (short) year;
            this.month = (byte) month;
            this.day = (byte) day;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            super.parseBuffer(buf);
            if (rspCode == ErrType.MSG_ERROR_OK) {
                this.year = buf.getShort();
                this.month = buf.get();
                this.day = buf.get();
            }
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putShort(year);
            buf.put(month);
            buf.put(day);
            return buf;
        }
    }

    /**
     * Five-byte outgoing payload: a four-byte timestamp followed by one status byte.
     */
    public static class CollectStatusReq extends BasePacket {
        public int timestamp;
        public byte status;

        public CollectStatusReq() {

        }

        public CollectStatusReq(int timestamp, byte status) {
            this.timestamp = timestamp;
            this.status = status;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(timestamp);
            buffer.put(status);
            return buffer;
        }
    }

    /**
     * Reads the response code itself rather than through BaseRspPack, then one status byte only on
     * MSG_ERROR_OK. The parse selector uses it both for responses to and for pushes of the
     * sampling query.
     */
    public static class CollectStatusRsp extends BaseRspPack {
        public byte status;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[rspCode:").append(rspCode).append(",");
            sb.append("status:").append(status).append("]");
            return sb.toString();
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            if (rspCode == ErrType.MSG_ERROR_OK) {
                status = buffer.get();
            }
            return buffer;
        }
    }

    /**
     * Writes the raw bytes as the whole payload, with no length prefix. data must be non-null when
     * fillBuffer() runs, because ByteBuffer.put(byte[]) throws NullPointerException on null. The
     * constructor keeps the array by reference, so later changes to it appear in the next fill.
     */
    public static class CommonReq extends BasePacket {
        private byte[] data;

        public CommonReq() {
        }

        public CommonReq(byte[] data) {
            this.data = data;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(data);
            return buffer;
        }
    }

    /**
     * One type/value pair taking SIZE = 5 bytes on the wire: a one-byte type, then a four-byte
     * int.
     */
    public static class DeviceConfigItem {
        public static final int SIZE = 5;

        public byte type;
        public int value;

        public DeviceConfigItem() {

        }

        public DeviceConfigItem(byte type, int value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Writes a count byte, then one byte per type. count is the length modulo 256, so 256 types
     * would be announced as 0 while 256 bytes still follow. A null or empty array leaves typeList
     * null, and the payload is then empty, with no zero count written either.
     */
    public static class DeviceConfigReq extends BasePacket {
        public byte count;
        public byte[] typeList;

        public DeviceConfigReq() {
        }

        public DeviceConfigReq(byte[] types) {
            if (types != null && types.length > 0) {
                this.count = (byte) (types.length & 0xFF);
                this.typeList = types;
            }
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (typeList != null && typeList.length > 0) {
                buffer.put(count);
                for (byte type : typeList) {
                    buffer.put(type);
                }
            }
            return buffer;
        }
    }

    public static class DeviceConfigRsp extends BaseRspPack {
        public byte count;
        public DeviceConfigItem[] items;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            if (rspCode == ErrType.MSG_ERROR_OK) {
                count = buffer.get();
                // count is read as a signed byte but masked to 0..255 for the array size, so 0xC8
                // yields 200 items. Each item reads five bytes: a type, then an int value.
                items = new DeviceConfigItem[count & 0xFF];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new DeviceConfigItem(buffer.get(), buffer.getInt());
                }
            }
            return buffer;
        }
    }

    public static class DeviceConfigType {
        public static final byte DEVICE_CONFIG_REAL_TIME = (byte) 0xF0;
        public static final byte DEVICE_CONFIG_INVALID = (byte) 0xFF;

        public static final byte DEVICE_CONFIG_THRESHOLD_GAIN = 0;
        public static final byte DEVICE_CONFIG_THRESHOLD_BODYMOVE_T = 1;
        public static final byte DEVICE_CONFIG_THRESHOLD_TURNOVER_T = 2;
    }

    /**
     * Two bytes after an OK response code. The parse selector uses it both for responses to and
     * for pushes of the power-status message.
     */
    public static class DevicePowerRsp extends BaseRspPack {

        public byte chargeStatus;//充电状态
        public byte batteryPer;//当前电池电量

        public DevicePowerRsp() {

        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();

            if (rspCode == ErrType.MSG_ERROR_OK) {
                chargeStatus = buffer.get();
                batteryPer = buffer.get();
            }
            return buffer;
        }
    }

    /**
     * Count-prefixed list of two-byte (type, value) items, usable in both directions.
     * parseBuffer() always reads the count and builds a fresh array, even for count 0.
     * fillBuffer() writes nothing at all when items is null or empty.
     */
    public static class DeviceStatus extends BasePacket {
        public byte count;
        public DeviceStatusItem[] items;

        public DeviceStatus() {
        }

        /**
         * count is the length modulo 256, as in DeviceConfigReq.
         */
        public DeviceStatus(DeviceStatusItem[] items) {
            if (items != null && items.length > 0) {
                this.count = (byte) (items.length & 0xFF);
                this.items = items;
            }
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            count = buffer.get();
            // Masking reads count as 0..255, so 0x81 yields 129 items.
            items = new DeviceStatusItem[count & 0xFF];
            for (int i = 0; i < items.length; i++) {
                items[i] = new DeviceStatusItem(buffer.get(), buffer.get());
            }
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (items != null && items.length > 0) {
                buffer.put(count);
                for (DeviceStatusItem status : items) {
                    buffer.put(status.type);
                    buffer.put(status.value);
                }
            }
            return buffer;
        }

        public static class DeviceStatusItem {
            public static final int SIZE = 2;

            public byte type;
            public byte value;

            public DeviceStatusItem() {
            }

            public DeviceStatusItem(byte type, byte value) {
                this.type = type;
                this.value = value;
            }
        }
    }

    /**
     * Same count-prefixed shape as DeviceStatus, but each item is a DeviceConfigItem of five bytes
     * (a type, then a four-byte value), and it is write-only. The parse selector picks it for
     * requests of the device-config-up message.
     */
    public static class DeviceStatusReq extends BasePacket {
        public byte count;
        public DeviceConfigItem[] items;

        public DeviceStatusReq() {
        }

        public DeviceStatusReq(DeviceConfigItem[] items) {
            if (items != null && items.length > 0) {
                this.count = (byte) (items.length & 0xFF);
                this.items = items;
            }
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (items != null && items.length > 0) {
                buffer.put(count);
                for (DeviceConfigItem status : items) {
                    buffer.put(status.type);
                    buffer.putInt(status.value);
                }
            }
            return buffer;
        }
    }

    /**
     * Thin wrapper that passes parsing and filling to a DeviceStatus. Parsing reuses a status that
     * is already set and creates one only when none is. fillBuffer() needs status to be non-null.
     */
    public static class DeviceStatusRsp extends BasePacket {
        public DeviceStatus status;

        public DeviceStatusRsp() {
        }

        public DeviceStatusRsp(DeviceStatus status) {
            this.status = status;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            if (status == null) {
                status = new DeviceStatus();
            }
            status.parseBuffer(buffer);
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            status.fillBuffer(buffer);
            return buffer;
        }
    }

    public static class DeviceStatusType {
        public static final byte DEV_NORMAL = 0;
        public static final byte DEV_LOW_POWER = 1;
    }

    public static class DeviceVersionRsp extends BaseRspPack {
        public Version HWVersion;
        public Version SWVersion;
        public String version;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("rspCode:" + rspCode).append(",");
            sb.append("hwv:" + HWVersion).append(",");
            sb.append("swv:" + SWVersion);
            return sb.toString();
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();

            if (rspCode == ErrType.MSG_ERROR_OK) {
                // The Version objects are made once and reused, so parsing into the same instance
                // again overwrites them in place.
                if (HWVersion == null) {
                    HWVersion = new Version();
                }
                if (SWVersion == null) {
                    SWVersion = new Version();
                }

                HWVersion.parseBuffer(buffer);
                SWVersion.parseBuffer(buffer);
            }
            // version is built whenever SWVersion exists, even after a non-OK code, when it
            // reflects earlier values. Both parts are read as unsigned and padded to two digits:
            // major 3 and minor 7 give "01.03.07", while a part of 200 prints as "200".
            if (SWVersion != null) {
                int major = SWVersion.major & 0xFF;
                int minor = SWVersion.minor & 0xFF;
                version = "01." + String.format("%02d", major) + "." + String.format("%02d", minor);
            }
            return buffer;
        }
    }

    /**
     * Response codes. Each response payload in this file compares rspCode with MSG_ERROR_OK and
     * reads its further fields only on that code.
     */
    public static class ErrType {
        public final static byte MSG_ERROR_OK = 0x00; //正常
        public final static byte MSG_ERROR_UNKOWN = (byte) 0xFF; //未知错误
        public final static byte MSG_ERROR_INVALID_TYPE = 1; //非法包类型
        public final static byte MSG_ERROR_PARAMETER = 2; //参数错误
        public final static byte MSG_ERROR_DATABASE = 3; //数据库错误
        public final static byte MSG_ERROR_USERNAME = 4; //用户不存在
        public final static byte MSG_ERROR_PASSWORD = 5; //密码错误
        public final static byte MSG_ERROR_PRIVILEGE = 6; //权限不够
        public final static byte MSG_ERROR_INACTIVE = 7; //设备未激活
        public final static byte MSG_ERROR_DEVICEID = 8; //设备id错误
        public final static byte MSG_ERROR_UNBOUND = 9; //设备未绑定
        public final static byte MSG_ERROR_NOT_LOGIN = 10; //设备未登录
        public final static byte MSG_ERROR_INVALID_DATA = 11; //数据出错
        public final static byte MSG_ERROR_UPDATE_HW_VER = 12; //硬件版本不匹配
        public final static byte MSG_ERROR_UPDATE_CHECK = 13; //源文件与下载后文件不匹配
        public final static byte MSG_ERROR_INVALID_SUMMARY = 14;//升级包信息错误
        public final static byte MSG_ERROR_INVALID_PRODUCT_INFO = 15;//产品信息为空或出错
    }

    /**
     * Reads one state byte after an OK response code. fillBuffer() adds nothing, so as an outgoing
     * payload it is empty.
     */
    public static class ExceptionStatePacket extends BaseRspPack {
        public byte state;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            super.parseBuffer(buf);
            if (rspCode == ErrType.MSG_ERROR_OK) {
                state = buf.get();
            }
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            return buf;
        }
    }

    /**
     * Ten fixed bytes (a four-byte start time, a four-byte start index and a two-byte count),
     * followed by a StructureDesc listing the requested fields.
     */
    public static class HistoryDataReq extends BasePacket {
        public int startTime;
        public int startIndex;
        public short count;
        public StructureDesc desc;

        public HistoryDataReq() {
        }

        public HistoryDataReq(int startTime, int startIndex, short count, StructureDesc desc) {
            this.startTime = startTime;
            this.startIndex = startIndex;
            this.count = count;
            this.desc = desc;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            if (desc == null) {
                desc = new StructureDesc();
            }
            startTime = buffer.getInt();
            startIndex = buffer.getInt();
            count = buffer.getShort();
            desc.parseBuffer(buffer);
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // When there is no field descriptor, no bytes are written and null is returned.
            // desc.count is a signed byte, so a descriptor with 128 or more fields also takes this
            // path.
            if (desc == null || desc.count <= 0) {
                return null;
            }
            buffer.putInt(startTime);
            buffer.putInt(startIndex);
            buffer.putShort(count);
            desc.fillBuffer(buffer);
            return buffer;
        }
    }

    public static class HistoryDataRsp extends BaseRspPack {
        public int startTime;
        public int startIndex;
        public short count;
        public StructureDesc desc;
        public int[][] values;//总的值

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[rspCode:").append(rspCode).append(",");
            sb.append("startTime:").append(startTime).append(",");
            sb.append("startIndex:").append(startIndex).append(",");
            sb.append("count:").append(count).append("]");
            return sb.toString();
        }

        /**
         * After an OK code, reads the same ten-byte range header and descriptor as HistoryDataReq,
         * then count records. Each record holds one value per descriptor field, in descriptor
         * order and at that field's byte width.
         */
        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            if (desc == null) {
                desc = new StructureDesc();
            }

            rspCode = buffer.get();
            if (rspCode == ErrType.MSG_ERROR_OK) {
                startTime = buffer.getInt();
                startIndex = buffer.getInt();
                count = buffer.getShort();
                desc.parseBuffer(buffer);

                // count is signed, so only 1..32767 produce rows; 0 or a negative value leaves
                // values null. Example: count 3 with fields of widths 1 and 2 reads 3 rows of 3
                // bytes, 9 bytes in all, into values[3][2].
                if (count > 0) {
                    int[] lengths = {count & 0xFFFF, desc.count};
                    // Array.newInstance with two lengths builds an int[count][desc.count] matrix.
                    // desc.count is the signed byte here, so it must be between 0 and 127.
                    values = (int[][]) Array.newInstance(int.class, lengths);
                    for (int i = 0; i < values.length; i++) {
                        // values[0].length is the column count shared by every row.
                        for (int j = 0; j < values[0].length; j++) {
                            switch (desc.descs[j].len) {
                                case 1:
                                    // 1-byte and 2-byte fields are unsigned, as in
                                    // RealtimeDataRsp. Widths other than 1, 2 or 4 read nothing
                                    // and leave 0.
                                    values[i][j] = buffer.get() & 0xFF;
                                    break;
                                case 2:
                                    values[i][j] = buffer.getShort() & 0xFFFF;
                                    break;
                                case 4:
                                    values[i][j] = buffer.getInt();
                                    break;
                            }
                        }
                    }
                } else {
                    values = null;
                }

            }

            return buffer;
        }
    }

    /**
     * Eight-byte (SIZE) time window: start, then end, each a four-byte int. HistoryQueryReq builds
     * one for both query types.
     */
    public static class HistoryQuery extends BasePacket {
        public static final int SIZE = 8;
        public int startTime;
        public int endTime;

        public HistoryQuery() {
        }

        public HistoryQuery(int start, int end) {
            startTime = start;
            endTime = end;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            this.startTime = buf.getInt();
            this.endTime = buf.getInt();
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(startTime);
            buf.putInt(endTime);
            return buf;
        }
    }

    public static class HistoryQueryReq extends BasePacket {
        public byte type;
        public BasePacket queryMsg;

        public HistoryQueryReq() {
        }

        public HistoryQueryReq(byte type, BasePacket msg) {
            this.type = type;
            this.queryMsg = msg;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            type = buf.get();
            if (queryMsg == null) {
                switch (type) {
                    case HistoryQueryType.H_QUERY_SUMMARY:
                        queryMsg = new HistoryQuery();
                        break;
                    case HistoryQueryType.H_QUERY_RANGE:
                        queryMsg = new HistoryQuery();
                        break;
                    default:
                        return null;
                }
            }

            queryMsg.parseBuffer(buf);
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // Nothing is written when queryMsg is null, not even the type byte.
            if (queryMsg != null) {
                buf.put(type);
                queryMsg.fillBuffer(buf);
            }
            return buf;
        }
    }

    public static class HistoryQueryRsp extends BaseRspPack {
        public byte type;
        public int count;
        public BasePacket[] responseMsg;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[rspCode:").append(rspCode).append(",");
            sb.append("type:").append(type).append(",");
            sb.append("count:").append(count).append(",");
            sb.append("responseMsg:").append(responseMsg).append("]");
            return sb.toString();

        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();

            // The summary reply is a two-byte count, then count HistorySummary records of 11 bytes
            // each. The range reply is a reserved short, a four-byte count and two four-byte
            // times, 14 bytes in all, of which only count is kept and responseMsg is left as it
            // was. Any other type returns null after the type byte.
            if (rspCode == ErrType.MSG_ERROR_OK) {
                type = buf.get();

                switch (type) {
                    case HistoryQueryType.H_QUERY_SUMMARY:
                        // count keeps the sign-extended short while the array size uses the
                        // unsigned value, so 0xFFFF gives count -1 but 65535 records.
                        count = buf.getShort();
                        responseMsg = new HistorySummary[count & 0xFFFF];
                        for (int i = 0; i < responseMsg.length; i++) {
                            responseMsg[i] = new HistorySummary();
                            responseMsg[i].parseBuffer(buf);
                        }
                        break;
                    case HistoryQueryType.H_QUERY_RANGE:
                        buf.getShort();//reserve
                        count = buf.getInt();
                        buf.getInt();//first
                        buf.getInt();//last

                        break;
                    default:
                        return null;
                }

            }

            return buf;
        }
    }

    public static class HistoryQueryType {
        public final static byte H_QUERY_SUMMARY = 0x00;
        public final static byte H_QUERY_RANGE = 0x01;
    }

    /**
     * Twelve-byte (SIZE) record: a four-byte count, then the first and last times, in that order
     * in both directions. This is the same layout as the last 12 bytes of the range reply that
     * HistoryQueryRsp reads.
     */
    public static class HistoryRange extends BasePacket {
        public static final int SIZE = 12;

        public int count;
        public int firstTime;
        public int lastTime;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            this.count = buf.getInt();
            this.firstTime = buf.getInt();
            this.lastTime = buf.getInt();
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(count);
            buf.putInt(firstTime);
            buf.putInt(lastTime);
            return buf;
        }
    }

    /**
     * Eleven-byte record, in this order in both directions: a four-byte start time, a two-byte
     * time step, a four-byte record count and a one-byte stop mode.
     */
    public static class HistorySummary extends BasePacket {
        public int startTime;
        public short timeStep;
        public int recordCount;
        public byte stopMode;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer byteBuffer) {

            this.startTime = byteBuffer.getInt();
            this.timeStep = byteBuffer.getShort();
            this.recordCount = byteBuffer.getInt();
            this.stopMode = byteBuffer.get();
            return byteBuffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer byteBuffer) {
            byteBuffer.putInt(startTime);
            byteBuffer.putShort(timeStep);
            byteBuffer.putInt(recordCount);
            byteBuffer.put(stopMode);
            return byteBuffer;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("HistorySummary [");
            sb.append("startTime=");
            sb.append(startTime);
            sb.append(", timeStep=");
            sb.append(timeStep);
            sb.append(", recordCount=");
            sb.append(recordCount);
            sb.append(", stopMode=");
            sb.append(stopMode);
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * Same ten-byte start time, start index and count layout as HistoryDataReq, without a field
     * descriptor.
     */
    public static class Last24HourDataReq extends BasePacket {
        public int startTime;
        public int startIndex;
        public short count;

        public Last24HourDataReq() {
        }

        public Last24HourDataReq(int startTime, int startIndex, short count) {
            this.startTime = startTime;
            this.startIndex = startIndex;
            this.count = count;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            startTime = buffer.getInt();
            startIndex = buffer.getInt();
            count = buffer.getShort();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(startTime);
            buffer.putInt(startIndex);
            buffer.putShort(count);
            return buffer;
        }
    }

    /**
     * The payload is the device id bytes, a four-byte timestamp, a StructureDesc, then one value
     * per descriptor field, each in a form that depends on the field type.
     */
    public static class LoginReq extends BasePacket {
        /**
         * parseBuffer() reads exactly deviceId.length bytes: 13 by default, or the length of the
         * array passed to the constructor. fillBuffer() writes the whole array in the same way.
         */
        public byte[] deviceId = new byte[13];
        public int timestamp;
        public StructureDesc desc;
        public Object[] values;

        public LoginReq() {
        }

        public LoginReq(byte[] deviceId, int timestamp, StructureDesc desc, Object[] values) {
            this.deviceId = deviceId;
            this.timestamp = timestamp;
            this.desc = desc;
            this.values = values;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            if (desc == null) {
                desc = new StructureDesc();
            }
            buffer.get(deviceId);
            timestamp = buffer.getInt();
            desc.parseBuffer(buffer);

            // Password and email values are byte arrays sized by the field's len; member id and
            // time zone are four-byte ints. A field of any other type reads no bytes and leaves
            // its slot null, so the next field is read from the same position.
            if (desc.count > 0) {
                values = new Object[desc.count];
                for (int i = 0; i < values.length; i++) {
                    switch (desc.descs[i].type) {
                        case LoginType.LOGIN_PASSWORD:
                        case LoginType.LOGIN_EMAIL:
                            values[i] = new byte[desc.descs[i].len];
                            buffer.get((byte[]) values[i]);
                            break;
                        case LoginType.LOGIN_MEMBER_ID:
                            values[i] = buffer.getInt();
                            break;
                        case LoginType.LOGIN_TIMEZONE:
                            values[i] = buffer.getInt();
                            break;
                    }
                }
            } else {
                this.values = null;
            }

            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // desc must be non-null, and values must match desc.descs by index: byte[] for
            // password and email, Integer for member id and time zone, or the casts and unboxing
            // throw. The loop runs to values.length, so values must not be longer than descs.
            buffer.put(deviceId);
            buffer.putInt(timestamp);
            desc.fillBuffer(buffer);

            if (desc.count > 0) {
                for (int i = 0; i < values.length; i++) {
                    switch (desc.descs[i].type) {
                        case LoginType.LOGIN_PASSWORD:
                        case LoginType.LOGIN_EMAIL:
                            buffer.put((byte[]) values[i]);
                            break;
                        case LoginType.LOGIN_MEMBER_ID:
                            buffer.putInt((Integer) values[i]);
                            break;
                        case LoginType.LOGIN_TIMEZONE:
                            buffer.putInt((Integer) values[i]);
                            break;
                    }
                }
            }
            return buffer;
        }
    }

    /**
     * The response code, then a four-byte timestamp when it is OK: five bytes in all (SIZE). The
     * parse selector also uses it for logout responses.
     */
    public static class LoginRsp extends BaseRspPack {
        public static final int SIZE = 5;
        public int timestamp;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[rspCode:").append(rspCode).append(",");
            sb.append("timestamp:").append(timestamp).append("]");
            return sb.toString();
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();

            if (rspCode == ErrType.MSG_ERROR_OK) {
                timestamp = buffer.getInt();
            }
            return buffer;
        }
    }

    public static class LoginType {
        public static final byte LOGIN_PASSWORD = 0;
        public static final byte LOGIN_EMAIL = 1;
        public static final byte LOGIN_MEMBER_ID = 2;
        public static final byte LOGIN_TIMEZONE = 3;
    }

    /**
     * A single four-byte timestamp in both directions.
     */
    public static class LogoutReq extends BasePacket {
        public int timestamp;

        public LogoutReq() {
        }

        public LogoutReq(int timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            timestamp = buffer.getInt();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(timestamp);
            return buffer;
        }
    }

    public static class MonitorType {
        public final static byte MONITOR_DESC_BR = 0x00;
        public final static byte MONITOR_DESC_HR = 0x01;
        public final static byte MONITOR_DESC_BR_HR_STATUS = 0x02;
        public final static byte MONITOR_DESC_STATUS_VALUE = 0x03;
        public final static byte MONITOR_DESC_QUALITY = 0x04;
        public final static byte MONITOR_DESC_SLEEP = 0x05;
        public final static byte MONITOR_DESC_WAKE = 0x06;
        public final static byte MONITOR_DESC_ENV_TEMPERATURE = 0x10;//温度
        public final static byte MONITOR_DESC_ENV_HUMIDITY = 0x11;  //湿度
        public final static byte MONITOR_DESC_ENV_LIGHT = 0x12;  //光线
        public final static byte MONITOR_DESC_ENV_CO2 = 0x13;
        public final static byte MONITOR_DESC_PAD_TEMPERATURE = 0x20;//垫子
        public final static byte MONITOR_DESC_PAD_HUMIDITY = 0x21;
        public final static byte MONITOR_DESC_RAW = 0x30;
        public final static byte MONITOR_DESC_BREATH_RAW = 0x31;
        public final static byte MONITOR_DESC_HEART_RAW = 0x32;
    }

    /**
     * Same count-prefixed list of (type, value) byte pairs as DeviceStatus. The parse selector
     * uses it for pushes of the notice message.
     */
    public static class NoticeRsp extends BasePacket {
        public byte count;
        public NoticeItem[] items;

        public NoticeRsp() {
        }

        public NoticeRsp(NoticeItem[] items) {
            if (items != null && items.length > 0) {
                this.count = (byte) (items.length & 0xFF);
                this.items = items;
            }
        }

        /**
         * The single-item form sets count to 1 directly. item must be non-null by the time
         * fillBuffer() runs, which reads its fields.
         */
        public NoticeRsp(NoticeItem item) {
            this.count = 1;
            this.items = new NoticeItem[]{item};
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            count = buffer.get();
            items = new NoticeItem[count & 0xFF];
            for (int i = 0; i < items.length; i++) {
                items[i] = new NoticeItem(buffer.get(), buffer.get());
            }
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (items != null && items.length > 0) {
                buffer.put(count);
                for (NoticeItem status : items) {
                    buffer.put(status.type);
                    buffer.put(status.value);
                }
            }
            return buffer;
        }

        public static class NoticeItem {
            public static final int SIZE = 2;

            public byte type;
            public byte value;

            /**
             * value defaults to 0 for notices that carry only a type.
             */
            public NoticeItem(byte type) {
                this.type = type;
                this.value = 0;
            }

            public NoticeItem(byte type, byte value) {
                this.type = type;
                this.value = value;
            }
        }
    }

    public static class NoticeType {
        public final static byte NOTICE_GEBIN_REAL = 0x00;
        public final static byte NOTICE_END_REAL = 0x01;
        public final static byte NOTICE_GEBIN_REAL_RAW = 0x02;
        public final static byte NOTICE_END_REAL_RAW = 0x03;
        public final static byte NOTICE_CLEAR_STATUS = 0x10;
    }

    /**
     * The body after the header: a message type byte and a two-byte sequence (left out for
     * acknowledgements), then the payload held in content.
     */
    public static class PacketBody extends BasePacketBody {
        public short senquence;

        /**
         * Process-wide counter behind getPackSenquence(), shared by all packets and guarded by the
         * class lock.
         */
        private static short msgSenquence = 0;

        /**
         * Hands out 1, 2, ... up to 32767. The next increment overflows the short to -32768, which
         * the check resets to 1, so 0 and negative values are never returned.
         */
        public synchronized static short getPackSenquence() {
            msgSenquence++;
            if (msgSenquence <= 0) {
                msgSenquence = 1;
            }

            return msgSenquence;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("type:").append(type).append(",");
            sb.append("senquence:").append(senquence);
            return sb.toString();
        }

        public PacketBody() {
            super();
        }

        public PacketBody(byte type, short senquence, BasePacket content) {
            super(type, content);
            this.senquence = senquence;
        }

        @Override
        public ByteBuffer parseBuffer(BasePacketHead head, ByteBuffer buffer) {
            // 包类型：0确认，1推送，2请求，3响应
            if (head.type == 0) {
                // Acknowledgement frames carry no message type or sequence, so the payload is read
                // at once as a response code.
                content = new BaseRspPack();
            } else {
                // The payload class depends on both the message type and the header's packet type.
                // Pairings refused explicitly return null before any payload byte is read. For
                // some message types an unlisted packet type instead keeps content as it was, and
                // unknown message types fall back to BasePacket.
                type = buffer.get();
                senquence = buffer.getShort();

                switch (type) {
                    case PacketMsgType.MSG_LOGIN:
                        if (head.type == 2) {
                            content = new LoginReq();
                        } else if (head.type == 3) {
                            content = new LoginRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_LOGOUT:
                        if (head.type == 2) {
                            content = new LogoutReq();
                        } else if (head.type == 3) {
                            content = new LoginRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_STATUS:
                        if (head.type == 1) {
                            content = new DeviceStatusRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_NOTICE:
                        if (head.type == 1) {
                            content = new NoticeRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_REALTIME_DATA_UP:
                        if (head.type == 1) {
                            content = new RealtimeDataRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_HISTORY_DATA_QUERY:

                        if (head.type == 2) {
                            content = new HistoryQueryReq();
                        } else if (head.type == 3) {
                            content = new HistoryQueryRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_HISTORY_DATA_DOWN:

                        if (head.type == 2) {
                            content = new HistoryDataReq();
                        } else if (head.type == 3) {
                            content = new HistoryDataRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_LAST_24_HOUR_DATA:
                        if (head.type == 2) {
                            content = new Last24HourDataReq();
                        } else if (head.type == 3) {
                            content = new HistoryDataRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_CONFIG_UP:
                        if (head.type == 2) {
                            content = new DeviceStatusReq();
                        } else if (head.type == 3) {
                            content = new BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_CONFIG_DOWN:
                        if (head.type == 2) {
                            content = new DeviceConfigReq();
                        } else if (head.type == 3) {
                            content = new DeviceConfigRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_UPDATE_UP:
                        if (head.type == 3) {
                            content = new UpgradeRsp();
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_SET_SAMPLING:
                        if (head.type == 2) {
                            content = new CollectStatusReq();
                        } else if (head.type == 3) {
                            content = new BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_GET_SAMPLING:

                        if (head.type == 3 || head.type == 1) {
                            content = new CollectStatusRsp();
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO:
                        if (head.type == 3) {
                            content = new ProductInfoRsp();
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_GET_POWER_STATUS:
                        if (head.type == 3 || head.type == 1) {
                            content = new DevicePowerRsp();
                        }
                        break;
                    case PacketMsgType.MSG_DEVICE_VERSION:
                        if (head.type == 3) {
                            content = new DeviceVersionRsp();
                        }
                        break;
                    case PacketMsgType.MSG_RAWDATA_POST:

                        if (head.type == 1) {
                            content = new RawDataRsp();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_SET_AUTO_COLLECT:
                        if (head.type == 2) {
                            content = new AutoCollectPacket();
                        } else if (head.type == 3) {
                            content = new BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_GET_AUTO_COLLECT:
                        if (head.type == 3) {
                            content = new AutoCollectPacket();
                        }
                        break;
                    case PacketMsgType.MSG_SET_ALARMTIME:
                        if (head.type == 2) {
                            content = new AlarmPacket();
                        } else if (head.type == 3) {
                            content = new BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_GET_ALARMTIME:
                        if (head.type == 3) {
                            content = new AlarmPacket();
                        }
                        break;
                    case PacketMsgType.MSG_GET_ENVIRONMENT_DATA:
                        // Chosen for every packet type, with no check on head.type.
                        content = new BaseEnvironmentPacket();
                        break;
                    case PacketMsgType.MSG_SET_ALARM:
                        if (head.type == 2) {
                            content = new Alarm();
                        } else if (head.type == 3) {
                            content = new BaseRspPack();
                        } else {
                            return null;
                        }
                        break;
                    case PacketMsgType.MSG_GET_ALARM:
                        if (head.type == 3) {
                            content = new Alarm();
                        }
                        break;
                    case PacketMsgType.MSG_SET_BIRTHDAY:
                        if (head.type == 2) {
                            content = new BirthdayPacket();
                        } else if (head.type == 3) {
                            content = new BaseRspPack();
                        }
                        break;
                    case PacketMsgType.MSG_GET_BIRTHDAY:
                        if (head.type == 3) {
                            content = new BirthdayPacket();
                        }
                        break;
                    case PacketMsgType.MSG_EXCEPTION_STATUS:
                        if (head.type == 1) {
                            content = new ExceptionStatePacket();
                        }
                        break;
                    default:
                        content = new BasePacket();
                        break;

                }
            }

            // Copies the rest of the body, without the trailing four CRC bytes, as unsigned values
            // into a short[] for setPacketBody(), then rewinds so the payload parses the same
            // bytes. Example: limit 20 and position 11 copy 5 bytes, and a byte 0xF0 is kept as
            // 240.
            int startIndex = buffer.position();
            int contentLength = buffer.limit() - 4 - startIndex;
            if (contentLength > 0) {
                short[] packetBody = new short[contentLength];
                for (int i = 0; i < contentLength; i++) {
                    packetBody[i] = (short) (buffer.get() & 0xFF);
                }
                setPacketBody(packetBody);
                buffer.position(startIndex);
            }
            // The payload's result becomes the result here, so a payload that returns null also
            // makes P300DevicePacket.parseBuffer() return null.
            return content.parseBuffer(buffer);
        }

        @Override
        public ByteBuffer fillBuffer(BasePacketHead head, ByteBuffer buffer) {
            // A null head is treated like a non-acknowledgement, so type and sequence are written.
            if (head == null || head.type != 0) {
                buffer.put(type);
                buffer.putShort(senquence);
            }
            return content.fillBuffer(buffer);
        }
    }

    /**
     * Eight-byte header: two fixed prefix bytes, a two-byte total frame length, version, packet
     * type, a one-byte sequence, and a CRC-8 over the first seven bytes. packetBuffer is an
     * eight-byte scratch area used to compute and check that CRC-8.
     */
    public static class PacketHead extends BasePacketHead {
        /**
         * 包头
         **/
        public byte[] preCode = new byte[2];
        public short length;
        public byte crc8;

        public static final byte PRECODE_0 = 0x12;
        public static final byte PRECODE_1 = (byte) 0xEF;
        public static final int SIZE = 8;
        private ByteBuffer packetBuffer;

        public PacketHead() {
            // clear() leaves crc8 at 0 rather than computing it, so a header made by this
            // constructor is only consistent after set() or a parse.
            super();
            packetBuffer = ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN);
            clear();
        }

        /**
         * @param len      取无符号值
         * @param type     包类型：0确认，1推送，2请求，3响应
         * @param senquence 序列号
         */
        public PacketHead(int len, byte type, byte senquence) {
            // set() computes crc8 by writing into packetBuffer, so packetBuffer must be allocated
            // before it is called.
            packetBuffer = ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN);
            set((short) (len & 0xFFFF), type, senquence);
        }

        public PacketHead(short len, byte type, byte senquence) {
            packetBuffer = ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN);
            set(len, type, senquence);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("len:").append(length).append(",");
            sb.append("ver:").append(version).append(",");
            sb.append("type:").append(type).append(",");
            sb.append("senquence:").append(senquence);
            return sb.toString();

        }

        /**
         * Serializes the current fields into packetBuffer, overwriting it, and runs CRC-8 over its
         * first SIZE - 1 = 7 bytes, leaving out the stored crc8 byte itself.
         */
        private byte crc() {
            this.fillBuffer(packetBuffer);
            return CRC.CRC8((byte) 0, packetBuffer.array(), SIZE - 1);
        }

        /**
         * @param len      取无符号值
         * @param type     包类型：0确认，1推送，2请求，3响应
         * @param senquence 序列号
         */
        public void set(int len, byte type, byte senquence) {
            set((short) (len & 0xFFFF), type, senquence);
        }

        public void set(short len, byte type, byte senquence) {
            // Always restores the two prefix bytes and resets version to 0 before computing crc8,
            // so the checksum matches the bytes fillBuffer() will write.
            preCode[0] = PRECODE_0;
            preCode[1] = PRECODE_1;
            length = len;
            version = 0;
            this.type = type;
            this.senquence = senquence;
            crc8 = crc();
        }

        public void clear() {
            preCode[0] = PRECODE_0;
            preCode[1] = PRECODE_1;
            length = 0;
            version = 0;
            type = 0;
            senquence = 0;
            crc8 = 0;
        }

        /**
         * 校验
         *
         * @return true:ok false:error
         */
        public boolean check() {
            // Recomputes the CRC-8 from the current fields, so it is meaningful after
            // parseBuffer() has filled them; it also overwrites packetBuffer.
            return crc8 == crc();
        }

        public boolean parse(byte[] data) {
            // Accepts exactly SIZE bytes; any other length returns false without touching the
            // fields. The fields are parsed before the CRC-8 is compared, so they hold the
            // received values even when false is returned.
            if (data != null && data.length == SIZE) {
                packetBuffer.clear();
                packetBuffer.put(data);
                parseBuffer(packetBuffer);

                if (crc8 == CRC.CRC8((byte) 0, data, SIZE - 1)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // The rewind matters when parse() passes packetBuffer itself, whose position is 8
            // after the put. Any other buffer is read for eight bytes from its own current
            // position.
            packetBuffer.position(0);
            preCode[0] = buffer.get();
            preCode[1] = buffer.get();
            length = buffer.getShort();
            version = buffer.get();
            type = buffer.get();
            senquence = buffer.get();
            crc8 = buffer.get();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Seeks to index 0 first, so the header always lands at the start of the target buffer
            // whatever its position was; afterwards the position is 8.
            buffer.position(0);
            buffer.put(preCode);
            buffer.putShort(length);
            buffer.put(version);
            buffer.put(type);
            buffer.put(senquence);
            buffer.put(crc8);
            return buffer;
        }
    }

    /**
     * Message type byte codes. PacketBody.parseBuffer() switches on some of them, and a code it
     * does not list parses as a plain BasePacket.
     */
    public static class PacketMsgType {
        public final static byte MSG_LOGIN = 0x00; //登录
        public final static byte MSG_LOGOUT = 0x01; //注销
        public final static byte MSG_TIME_SYNC = 0x02;
        public final static byte MSG_SERVER_VERSION = 0x03; //Server版本
        public final static byte MSG_DEVICE_HEATBEAT = 0x04; //设备心跳
        public final static byte MSG_DEVICE_STATUS = 0x05; //状态
        public final static byte MSG_NOTICE = 0x06;
        public final static byte MSG_REALTIME_DATA_UP = 0x07; //Post
        public final static byte MSG_REALTIME_DATA_DOWN = 0x08;
        public final static byte MSG_HISTORY_DATA_QUERY = 0x09;
        public final static byte MSG_HISTORY_DATA_UP = 0x0A;
        public final static byte MSG_HISTORY_DATA_DOWN = 0x0B;
        public final static byte MSG_LAST_24_HOUR_DATA = 0x0C; //查询最新24小时数据点 Request Response
        public final static byte MSG_STATISTICS_DATA_DOWN = 0x0D;
        public final static byte MSG_USER_CONFIG_UP = 0x0E;
        public final static byte MSG_USER_CONFIG_DOWN = 0x0F;
        public final static byte MSG_DEVICE_CONFIG_UP = 0x10; //阀值设置
        public final static byte MSG_DEVICE_CONFIG_DOWN = 0x11;
        public final static byte MSG_DEVICE_LOG_UP = 0x12;
        public final static byte MSG_DEVICE_LOG_DOWN = 0x13;
        public final static byte MSG_DEVICE_VERSION = 0x14; //设备版本查询
        public final static byte MSG_UPDATE_UP = 0x15;
        public final static byte MSG_UPDATE_DOWN = 0x16;
        public final static byte MSG_ADVICE_UP = 0x17;
        public final static byte MSG_ADVICE_DOWN = 0x18;
        public final static byte MSG_DEVICE_SET_SAMPLING = 0x19; //设置采集状态
        public final static byte MSG_DEVICE_GET_SAMPLING = 0x1A; //查询采集状态
        public final static byte MSG_DEVICE_GET_PRODUCT_INFO = 0x1B; //获取产品信息
        public final static byte MSG_DEVICE_GET_POWER_STATUS = 0x1C; //获取电池充电状态
        public final static byte MSG_RAWDATA_POST = 0x1D; //最新 raw  data
        public final static byte MSG_RESTORE_FACTORY_SETTING = 0x29;//恢复出厂设置
        public final static byte MSG_GET_AUTO_COLLECT = 0x1F; //定时采集查询
        public final static byte MSG_SET_AUTO_COLLECT = 0x1E; //定时采集设置
        public final static byte MSG_GET_ALARM = 0x24; //闹钟查询
        public final static byte MSG_SET_ALARM = 0x23; //闹钟设置
        public final static byte MSG_GET_ENVIRONMENT_DATA = 0x22; //获取环境数据
        public final static byte MSG_GET_ALARMTIME = 0x21; //闹钟查询
        public final static byte MSG_SET_ALARMTIME = 0x20; //闹钟设置

        public final static byte MSG_GET_BIRTHDAY = 0x27; //生日查询
        public final static byte MSG_SET_BIRTHDAY = 0x26; //生日设置

        public final static byte MSG_EXCEPTION_STATUS = 0x32; //异常状态push  硬件发的
    }

    public static class ProductInfoRsp extends BaseRspPack {
        public byte hardwareMainVer;
        public byte hardwareMinorVer;
        public byte softwareMainVer;
        public byte softwareMinorVer;
        public int productTime;
        public String deviceId;

        public String version;

        @Override
        public String toString() {
            return "MsgDeviceProductInfo ["
                    + "hardwareMainVer=" + hardwareMainVer +
                    ", hardwareMinorVer=" + hardwareMinorVer +
                    ", softwareMainVer=" + softwareMainVer +
                    ", softwareMinorVer=" + softwareMinorVer +
                    ", productTime=" + productTime +
                    ", deviceId=" + deviceId +
                    "]";
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            super.parseBuffer(buffer);
            // After an OK response code this reads four version bytes, a four-byte production time
            // and a 13-byte id, 21 bytes in all. The id is decoded with the platform default
            // charset, and all 13 bytes go into the string, trailing zero bytes included.
            byte idCode[] = new byte[13];
            if (this.rspCode == ErrType.MSG_ERROR_OK) {
                this.hardwareMainVer = buffer.get();
                this.hardwareMinorVer = buffer.get();
                this.softwareMainVer = buffer.get();
                this.softwareMinorVer = buffer.get();
                this.productTime = buffer.getInt();
                buffer.get(idCode);
                this.deviceId = new String(idCode);
                // The version bytes are signed here, unlike in DeviceVersionRsp: main 2 and minor
                // 5 give "2.05", while a byte of 200 would print as -56.
                version = softwareMainVer + "." + String.format("%02d", softwareMinorVer);
            }

            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            return super.fillBuffer(buffer);
        }

    }

    /**
     * A four-byte index, a two-byte offset, a two-byte count, then count unsigned two-byte
     * samples. values is replaced only when count is 1..32767; otherwise it keeps its previous
     * array.
     */
    public static class RawDataRsp extends BasePacket {
        public int index;
        public short offset;
        public short count;
        public int[] values;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            index = buffer.getInt();
            offset = buffer.getShort();
            count = buffer.getShort();

            if (count > 0) {
                values = new int[count & 0xFFFF];
                for (int i = 0; i < values.length; i++) {
                    values[i] = buffer.getShort() & 0xFFFF;
                }
            }

            return buffer;
        }

        /**
         * Same layout as parseBuffer(), but reading starts at absolute index 16 of the buffer
         * instead of at its current position.
         */
        public ByteBuffer parseBufferNox1(ByteBuffer buffer) {
            buffer.position(16);
            index = buffer.getInt();
            offset = buffer.getShort();
            count = buffer.getShort();

            if (count > 0) {
                values = new int[count & 0xFFFF];
                for (int i = 0; i < values.length; i++) {
                    values[i] = buffer.getShort() & 0xFFFF;
                }
            }

            return buffer;
        }
    }

    public static class RealtimeDataRsp extends BasePacket {
        public int time;
        public short offset;
        public short count;
        public StructureDesc desc;
        public int[][] values;//总的值

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            if (desc == null) {
                desc = new StructureDesc();
            }

            time = buffer.getInt();
            offset = buffer.getShort();
            count = buffer.getShort();
            desc.parseBuffer(buffer);

            // Rows come from the low byte of count only, so count 300 gives 44 rows; fillBuffer()
            // masks the same way, so both directions agree. Each row holds one value per
            // descriptor field at that field's width, as in HistoryDataRsp.
            if (count > 0) {
                int[] lengths = {count & 0xFF, desc.count};
                values = (int[][]) Array.newInstance(int.class, lengths);
                for (int i = 0; i < values.length; i++) {
                    for (int j = 0; j < values[0].length; j++) {
                        switch (desc.descs[j].len) {
                            case 1:
                                values[i][j] = buffer.get() & 0xFF;
                                break;
                            case 2:
                                values[i][j] = buffer.getShort() & 0xFFFF;
                                break;
                            case 4:
                                values[i][j] = buffer.getInt();
                                break;
                        }
                    }
                }
            }

            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // desc must be set, and values must hold at least count & 0xFF rows of desc.count
            // columns. Each value is cut to its field width, so 300 in a one-byte field is written
            // as 44.
            buffer.putInt(time);
            buffer.putShort(offset);
            buffer.putShort(count);
            desc.fillBuffer(buffer);

            if (count > 0) {
                for (int i = 0; i < (count & 0xFF); i++) {
                    for (int j = 0; j < desc.count; j++) {
                        switch (desc.descs[j].len) {
                            case 1:
                                buffer.put((byte) (values[i][j] & 0xFF));
                                break;
                            case 2:
                                buffer.putShort((short) (values[i][j] & 0xFFFF));
                                break;
                            case 4:
                                buffer.putInt(values[i][j]);
                                break;
                        }
                    }
                }
            }

            return buffer;
        }

    }

    public static class SamplingStatusType {
        public static final byte SAMPLING_NONE = 0x00;
        public static final byte SAMPLING_ING = 0x01;
    }

    /**
     * Field list for the record-based payloads: a count byte, then two bytes (type, width in
     * bytes) per field. parseBuffer() always builds a new array of count & 0xFF entries.
     * fillBuffer() writes nothing when descs is null, while an empty array writes a single 0.
     */
    public static class StructureDesc extends BasePacket {
        public byte count;
        public FieldDesc[] descs;

        public StructureDesc() {
        }

        public StructureDesc(FieldDesc[] descs) {
            if (descs != null) {
                this.count = (byte) (descs.length & 0xFF);
                this.descs = descs;
            }
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            count = buffer.get();
            descs = new FieldDesc[count & 0xFF];
            for (int i = 0; i < descs.length; i++) {
                descs[i] = new FieldDesc(buffer.get(), buffer.get());
            }

            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (descs != null) {
                buffer.put(count);
                for (FieldDesc desc : descs) {
                    buffer.put(desc.type);
                    buffer.put(desc.len);
                }
            }

            return buffer;
        }

        public static class FieldDesc {
            public static final int SIZE = 2;
            public byte type;
            public byte len;//单位字节

            public FieldDesc(byte type, byte len) {
                this.type = type;
                this.len = len;
            }
        }
    }

    public static class UpdateMsgType {
        public final static byte U_UP_SUMMARY = 0x00;
        public final static byte U_UP_DETAIL = 0x01;
    }

    /**
     * Writes 16 bytes: the hardware and software Version (two bytes each), then three four-byte
     * ints from the base class. Nothing is written if either version is null. parseBuffer() reads
     * nothing and returns null.
     */
    public static class UpdateSummary extends BaseUpdateSummary {
        public Version HWVersion;
        public Version SWVersion;

        public UpdateSummary() {

        }

        public UpdateSummary(Version hwVersion, Version swVersion, int length, int desCRC32, int contentCrc32) {
            super(length, desCRC32, contentCrc32);
            HWVersion = hwVersion;
            SWVersion = swVersion;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            return null;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            if (SWVersion == null || HWVersion == null) {
                return buf;
            }

            HWVersion.fillBuffer(buf);
            SWVersion.fillBuffer(buf);
            buf.putInt(length);
            buf.putInt(desCrc32);
            buf.putInt(binCrc32);
            return buf;
        }
    }

    /**
     * A type byte, then the nested content. With no content nothing is written, not even the type
     * byte.
     */
    public static class UpgradeReq extends BasePacket {
        public byte type;
        public BasePacket content;

        public UpgradeReq() {
        }

        public UpgradeReq(byte type, BasePacket msg) {
            this.type = type;
            this.content = msg;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            if (content != null) {
                buf.put(type);
                content.fillBuffer(buf);
            }
            return buf;
        }
    }

    /**
     * The response code, then a two-byte count on MSG_ERROR_OK. It is chosen for responses to the
     * update-up message.
     */
    public static class UpgradeRsp extends BaseRspPack {
        public short count;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("rspCode:" + rspCode).append(",count:" + count);
            return sb.toString();
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();

            if (rspCode == ErrType.MSG_ERROR_OK) {
                count = buffer.getShort();
            }
            return buffer;
        }
    }

    /**
     * Two signed bytes, major then minor. Callers that need values in 0..255 mask them with 0xFF,
     * as DeviceVersionRsp does.
     */
    public static class Version {
        public static final int SIZE = 2;

        public byte major;
        public byte minor;

        public Version() {
        }

        public Version(byte major, byte minor) {
            this.major = major;
            this.minor = minor;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("major:" + major).append(",");
            sb.append("minor:" + minor);
            return sb.toString();
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            major = buf.get();
            minor = buf.get();
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(major);
            buf.put(minor);
            return buf;
        }

        public int size() {
            return SIZE;
        }
    }

}
