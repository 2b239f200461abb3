package com.branerix.gwtui.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the web UI shows them.
 */
public class DateUtil {

    /** The date and time, as yyyy-MM-dd HH:mm:ss; "" for null. */
    public static String printDate(Date a_date) {
        return a_date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(a_date);
    }
}
