/*
 * Static helpers that snap a Calendar's minutes to quarter hours in place, and format a
 * millisecond span as hours and minutes.
 */
package com.wellanix.lib.gf;

import java.util.Calendar;

public class DateUtils {
    /**
     * Moves minutes up to the next quarter, e.g. 10:07 becomes 10:15 and 10:50 becomes 11:00.
     * Minutes already at 0, 15, 30 or 45 stay as they are, and seconds are not touched.
     */
    public static void roundUp(Calendar date) {
        int min = date.get(Calendar.MINUTE);
        if (min > 0 && min < 15) date.set(Calendar.MINUTE, 15);
        else if (min > 15 && min < 30) date.set(Calendar.MINUTE, 30);
        else if (min > 30 && min < 45) date.set(Calendar.MINUTE, 45);
        else if (min > 45 && min != 0) {
            date.set(Calendar.MINUTE, 0);
            date.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    public static void roundOff(Calendar date) {
        int min = date.get(Calendar.MINUTE);
        if (min > 0 && min < 15) date.set(Calendar.MINUTE, 0);
        else if (min > 15 && min < 30) date.set(Calendar.MINUTE, 15);
        else if (min > 30 && min < 45) date.set(Calendar.MINUTE, 30);
        else if (min > 45 && min != 0) date.set(Calendar.MINUTE, 45);
    }

    /**
     * Truncates to whole minutes by integer division, e.g. 3,725,000 ms is 62 minutes and gives
     * "1:02". Hours do not wrap at 24.
     */
    public static String formatMilisToHM(long milis) {
        long all = Math.round(milis / 1000 / 60);
        long mins = all % 60;
        long hours = (all - mins) / 60;
        String sMins = String.valueOf(mins);
        if (mins < 10) sMins = "0" + mins;
        return hours + ":" + sMins;
    }

}
