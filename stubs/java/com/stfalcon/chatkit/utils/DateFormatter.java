// Stand-in for ChatKit (com.stfalcon.chatkit): DateFormatter, date text for the message list's headers and times.
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    private DateFormatter() {}

    public interface Formatter {
        String format(Date date);
    }

    public static String format(Date date, String template) {
        return date == null ? "" : new SimpleDateFormat(template, Locale.getDefault()).format(date);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar a = Calendar.getInstance();
        // A null date fails here with NullPointerException, while ChatKit throws
        // IllegalArgumentException.
        a.setTime(date1);
        Calendar b = Calendar.getInstance();
        b.setTime(date2);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
