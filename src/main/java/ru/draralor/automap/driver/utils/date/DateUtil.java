package ru.draralor.automap.driver.utils.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Formats a time in milliseconds as "HH:mm" in the device's time zone.
     */
    public static String getHoursMinFromMilliseconds(Long milliseconds) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(milliseconds));
    }
}
