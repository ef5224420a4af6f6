package com.pelrerex.sdk.manager.ble;

import java.nio.ByteBuffer;

/**
 * A frame on the wire: a header, a message body and a CRC32 trailer, built in and read from
 * buffer. Subclasses give the device's own layout.
 */
public abstract class DataPacket {
    public BasePacketHead head;
    public BasePacketBody msg;
    public int crc32;
    public ByteBuffer buffer;

    public abstract boolean check(ByteBuffer packetData);

    public abstract boolean parse(ByteBuffer packetData);

    public abstract ByteBuffer parseBuffer(ByteBuffer packetData);

    public abstract boolean fill(byte type, byte senquence);

    public abstract ByteBuffer fillBuffer(ByteBuffer buf);

    /**
     * A part of a frame that reads itself from and writes itself to a buffer. This base part has
     * no fields and leaves the buffer untouched.
     */
    public static class BasePacket {
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            return buf;
        }
    }

    /**
     * A body that starts with a response code; 0 is OK.
     */
    public static class BaseRspPack extends BasePacket {
        public byte type;
        public byte rspCode;

        public BaseRspPack() {
        }

        public BaseRspPack(byte type, byte rspCode) {
            this.type = type;
            this.rspCode = rspCode;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            rspCode = buf.get();
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(rspCode);
            return buf;
        }

        @Override
        public String toString() {
            return "[rspCode:" + rspCode + "]";
        }
    }

    public static class BasePacketHead extends BasePacket {
        public byte version;
        public byte type;
        public byte senquence;

        private static byte headSenquence = 0;

        /**
         * The next header sequence, shared by every frame sent; an answer carries the sequence of
         * the frame it answers.
         */
        public synchronized static byte getSenquence() {
            return ++headSenquence;
        }
    }

    public static class BasePacketBody {
        public byte type;
        public BasePacket content;
        private short[] packetBody = new short[0];

        public BasePacketBody() {
        }

        public BasePacketBody(byte type, BasePacket content) {
            this.type = type;
            this.content = content;
        }

        public ByteBuffer parseBuffer(BasePacketHead head, ByteBuffer buffer) {
            type = buffer.get();
            return content.parseBuffer(buffer);
        }

        public ByteBuffer fillBuffer(BasePacketHead head, ByteBuffer buffer) {
            buffer.put(type);
            return content.fillBuffer(buffer);
        }

        /**
         * Keeps the content bytes as they came, each as an unsigned value.
         */
        public void setPacketBody(short[] packetBody) {
            this.packetBody = packetBody;
        }

        /**
         * The content bytes as they came, as a part that writes them again.
         */
        public BasePacket getPacketBody() {
            final short[] raw = packetBody;
            return new BasePacket() {
                @Override
                public ByteBuffer fillBuffer(ByteBuffer buf) {
                    for (short b : raw) {
                        buf.put((byte) b);
                    }
                    return buf;
                }

                @Override
                public String toString() {
                    return java.util.Arrays.toString(raw);
                }
            };
        }
    }

    public static class BaseUpdateSummary extends BasePacket {
        public int length;
        public int desCrc32;
        public int binCrc32;

        public BaseUpdateSummary() {
        }

        public BaseUpdateSummary(int length, int desCrc32, int binCrc32) {
            this.length = length;
            this.desCrc32 = desCrc32;
            this.binCrc32 = binCrc32;
        }
    }

    /**
     * One chunk of a firmware image: its offset, its length and its bytes, in that order.
     */
    public static class UpdateDetail extends BasePacket {
        public int offset;
        public short len;
        public byte[] data;

        public UpdateDetail(int offset, short len, byte[] data) {
            this.offset = offset;
            this.len = len;
            this.data = data;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(offset);
            buf.putShort(len);
            buf.put(data);
            return buf;
        }
    }

    /**
     * Environment data (temperature, humidity, light); read as it is, with no fields of its own.
     */
    public static class BaseEnvironmentPacket extends BasePacket {
    }
}
