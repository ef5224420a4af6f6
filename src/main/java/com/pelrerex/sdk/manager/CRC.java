package com.pelrerex.sdk.manager;

public class CRC {

    /**
     * CRC-8 with the polynomial x^8 + x^2 + x + 1 (0x07), most significant bit first, over the
     * first len bytes of data, starting from init.
     */
    public static byte CRC8(byte init, byte[] data, int len) {
        int crc = init & 0xFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
