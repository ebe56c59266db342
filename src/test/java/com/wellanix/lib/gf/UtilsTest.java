/*
 * Checks the quarter-hour rounding, milliseconds-to-hours:minutes formatting, file name cleaning
 * and size formatting helpers against fixed worked values.
 */
package com.wellanix.lib.gf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class UtilsTest {

    /**
     * Fixes the date and zeroes seconds, then returns hour and minute unpadded, so 11:00 reads
     * "11:0".
     */
    private static String rounded(int hour, int minute, boolean up) {
        Calendar c = Calendar.getInstance();
        c.set(2012, Calendar.MARCH, 4, hour, minute, 0);
        if (up) {
            DateUtils.roundUp(c);
        } else {
            DateUtils.roundOff(c);
        }
        return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    @Test
    public void quarterHourRounding() {
        // roundUp moves to the next quarter but leaves an exact one (10:30) alone, and 23:46 wraps
        // past midnight to 0:0; roundOff drops to the quarter below, so 10:59 gives 10:45.
        assertEquals("10:15", rounded(10, 1, true));
        assertEquals("10:30", rounded(10, 30, true));
        assertEquals("10:45", rounded(10, 31, true));
        assertEquals("11:0", rounded(10, 50, true));
        assertEquals("0:0", rounded(23, 46, true));
        assertEquals("10:0", rounded(10, 14, false));
        assertEquals("10:15", rounded(10, 16, false));
        assertEquals("10:45", rounded(10, 59, false));
        assertEquals("10:0", rounded(10, 0, false));
    }

    @Test
    public void hoursAndMinutes() {
        // 90 minutes gives 1:30; 65 s gives 0:01, dropping seconds and padding minutes; 25 hours
        // stay 25, with no wrap into days.
        assertEquals("1:30", DateUtils.formatMilisToHM(5400000));
        assertEquals("0:01", DateUtils.formatMilisToHM(65000));
        assertEquals("25:00", DateUtils.formatMilisToHM(90000000));
    }

    @Test
    public void safeFileNamesAndSizes() {
        assertEquals("ab c.d_1", FileUtils.makeSafeFilename("a:b* c/.d?_1|\"<>"));
        assertEquals("", FileUtils.makeSafeFilename(""));
        String sep = String.valueOf(new java.text.DecimalFormatSymbols().getDecimalSeparator());
        // Two decimals with the locale separator; under 1024 bytes no unit is added, and GB is the
        // largest unit, so 1 TiB shows as 1024 GB.
        assertEquals("512" + sep + "00", FileUtils.formatSize(512));
        assertEquals("1" + sep + "50 KB", FileUtils.formatSize(1536));
        assertEquals("1" + sep + "00 MB", FileUtils.formatSize(1048576));
        assertEquals("2" + sep + "00 GB", FileUtils.formatSize(2L << 30));
        assertEquals("1024" + sep + "00 GB", FileUtils.formatSize(1L << 40));
    }
}
