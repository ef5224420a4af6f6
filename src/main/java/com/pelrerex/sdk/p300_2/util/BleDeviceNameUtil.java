package com.pelrerex.sdk.p300_2.util;

/**
 * Reads the monitor's advertisement. It is a list of AD structures, each a length byte (type
 * and data), a type byte and the data. In the structure of the asked type (255: manufacturer
 * data) the device name comes first, 13 bytes padded with zeros, and the live data follows.
 */
public class BleDeviceNameUtil {

    private static final int NAME_LENGTH = 13;

    /**
     * The name without its padding; null when the record has no such structure.
     */
    public static String getBleDeviceName(int adType, byte[] scanRecord) {
        int start = findData(adType, scanRecord);
        if (start < 0) {
            return null;
        }
        int end = start;
        while (end < start + NAME_LENGTH && scanRecord[end] != 0) {
            end++;
        }
        return new String(scanRecord, start, end - start);
    }

    /**
     * The index of the first byte after the name; -1 when the record has no such structure.
     */
    public static int getDataIndex(int adType, byte[] scanRecord) {
        int start = findData(adType, scanRecord);
        return start < 0 ? -1 : start + NAME_LENGTH;
    }

    /**
     * The index of the data of the first structure of adType that can hold a name.
     */
    private static int findData(int adType, byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + 1 + len > scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == adType && len - 1 >= NAME_LENGTH) {
                return i + 2;
            }
            i += len + 1;
        }
        return -1;
    }
}
