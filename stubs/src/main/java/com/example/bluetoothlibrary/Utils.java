/*
 * Stand-in for the outside thermometer library's helpers (no package registry serves it): hex
 * text of bytes and the names of GATT types, properties and permissions, for the logs.
 */
package com.example.bluetoothlibrary;

public class Utils {

    private static final String[] PROPERTIES = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE",
            "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};
    private static final String[] PERMISSIONS = {"READ", "READ_ENCRYPTED", "READ_ENCRYPTED_MITM", "",
            "WRITE", "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM", "WRITE_SIGNED", "WRITE_SIGNED_MITM"};

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String getServiceType(int type) {
        return type == 0 ? "PRIMARY" : "SECONDARY";
    }

    public static String getCharPermission(int permission) {
        return flags(permission, PERMISSIONS);
    }

    public static String getCharPropertie(int property) {
        return flags(property, PROPERTIES);
    }

    public static String getDescPermission(int permission) {
        return flags(permission, PERMISSIONS);
    }

    private static String flags(int value, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (int bit = 0; bit < names.length; bit++) {
            if ((value & (1 << bit)) != 0) {
                sb.append(sb.length() == 0 ? "" : "|").append(names[bit]);
            }
        }
        return sb.toString();
    }
}
