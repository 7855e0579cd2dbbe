/*
 * Formatting helpers for event logs. They convert dates to and from one fixed
 * millisecond-precision pattern, render durations as milliseconds with an hours/minutes/seconds
 * breakdown, and build JSON-style object strings from name-value pairs. logToString drives the
 * recursive toJson, which handles null, strings, booleans, dates (through the same date pattern),
 * lists and maps, and writes anything else with toString.
 */
package com.fenlefen.metrics.eventlog;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class Utils {
    public static final String EVENT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * FastDateFormat is thread-safe, so one shared static instance serves every caller.
     */
    private static final FastDateFormat eventDatePattern = FastDateFormat.getInstance(EVENT_DATE_FORMAT);

    public static String toEventDateString(Date date) {
        return eventDatePattern.format(date);
    }

    /**
     * Throws ParseException when the text does not match EVENT_DATE_FORMAT.
     */
    public static Date fromEventDateString(String date) throws ParseException {
        return eventDatePattern.parse(date);
    }

    public static String formatMillis(long millis) {
        StringBuilder builder = new StringBuilder();
        builder.append(millis + " ms");
        // The breakdown appears only above 1000 ms. 3723500 gives "3723500 ms (1 hours, 2 mins, 3
        // secs)": 62 total minutes minus 60 gives 2, and 3723 total seconds minus 3720 gives 3.
        if (millis > 1000) {
            builder.append(String.format(" (%d hours, %d mins, %d secs)", 
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -  
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - 
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            ));
        }

        return builder.toString(); 
    }

    /**
     * Builds a JSON object string from name-value pairs for logging.
     * @param args Expects an even number of arguments. These are converted to JSON name-value pairs.
     * @return the JSON object string
     */
    public static String logToString(Object... args) {
        // For example, logToString("id", 5, "ok", true) returns {"id":5, "ok":true}.
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Even number of arguments required. These should be name-value pairs. Received: " + Arrays.toString(args));
        }

        StringBuilder result = new StringBuilder(args.length * 32); // 32 = a safe average length for a name-value element

        result.append("{");
        // Names also go through toJson, so a non-String name is written unquoted.
        for (int i=0;i<args.length;i+=2) {
            toJson(result, args[i]);
            result.append(":");
            toJson(result, args[i+1]);

            if ((i+2) < args.length) {
                result.append(", ");
            }
        }
        result.append("}");

        return result.toString();
    }

    private static final void toJson(StringBuilder output, Object val) {
        if (val == null) {
            output.append("null");
        } else if (val instanceof String) {
            // Deal with potential escape chars
            output.append("\"");
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled: a"b\ becomes "a\"b\\". Control characters become unicode escapes.
            for (char c : StringUtils.replace(StringUtils.replace((String)val, "\\", "\\\\"), "\"", "\\\"").toCharArray()) {
                if (c < 0x20) output.append(String.format("\\u%04x", (int) c)); else output.append(c);
            }
            output.append("\"");
        } else if (val instanceof Boolean) {
            output.append(((Boolean)val) ? "true" : "false");
        } else if (val instanceof Date) {
            // Dates become quoted strings in the event date format.
            toJson(output, toEventDateString((Date)val));
        } else if (val instanceof List) {
            List<?> list = (List<?>)val;
            output.append("[");
            // listSize holds the last index, so an empty list gives -1, the loop never runs and
            // the output is "[]".
            for (int i=0, listSize = list.size() - 1;i<=listSize;i++) {
                toJson(output, list.get(i));
                if (i < listSize) {
                    output.append(", ");
                }
            }
            output.append("]");
        } else if (val instanceof Map) {
            Map<?, ?> map = (Map<?, ?>)val;
            output.append("{");
            int i = 0;
            Set<?> entrySet = map.entrySet();
            // Last index, so no separator follows the final entry and an empty map gives "{}".
            int entrySetSize = entrySet.size() - 1;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                toJson(output, entry.getKey());
                output.append(":");
                toJson(output, entry.getValue());

                if (i < entrySetSize) {
                    output.append(", ");
                }
                i++;
            }
            output.append("}");
        } else { // Default essentially covers Number
            // Numbers and any other type are written unquoted through toString.
            output.append(val.toString());
        }
    }
}
