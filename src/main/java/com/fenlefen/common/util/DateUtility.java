package com.fenlefen.common.util;

import java.util.TimeZone;

/**
 * Date helpers.
 */
public class DateUtility
{
    private DateUtility()
    {
    }

    /** The offset of this host's time zone from UTC now, as "+01:00" or "-05:30". */
    public static String getTimeZoneOffsetString()
    {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format("%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }
}
