package com.fenlefen.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date formatting with SimpleDateFormat instances kept per thread and pattern.
 */
public class SimpleDateFormatPool
{
    /** The date of mail and HTTP headers. */
    public static final String RFC822_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    public static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final ThreadLocal<Map<String, SimpleDateFormat>> local = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Map<String, SimpleDateFormat>> gmt = ThreadLocal.withInitial(HashMap::new);

    private SimpleDateFormatPool()
    {
    }

    /** Formats the date in this host's time zone. */
    public static String format(String pattern, Date date)
    {
        return local.get().computeIfAbsent(pattern, p -> new SimpleDateFormat(p, Locale.US)).format(date);
    }

    /** Formats the date in GMT. */
    public static String formatGMT(String pattern, Date date)
    {
        return gmt.get().computeIfAbsent(pattern, p ->
        {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        }).format(date);
    }
}
