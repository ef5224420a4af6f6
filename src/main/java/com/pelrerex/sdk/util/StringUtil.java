package com.pelrerex.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The local date and time of a moment given in seconds since the epoch.
     */
    public static String getDate(int seconds) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(seconds * 1000L));
        }
    }
}
