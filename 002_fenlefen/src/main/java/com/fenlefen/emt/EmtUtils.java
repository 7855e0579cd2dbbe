package com.fenlefen.emt;

import com.fenlefen.trace.Trace;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EmtUtils
{
    private static final String EMT_TRACE_LEVEL = "EMT_TRACE_LEVEL";

    /**
     * When null, getenv reads the process environment. A map passed to setEnvironment replaces it
     * completely, so a name missing from the map reads as null and never falls back to the real
     * environment.
     */
    private static Map<String, String> env = null;

    public static void setEnvironment(Map<String, String> envMap)
    {
        env = envMap;
    }

    public static String getenv(String name)
    {
        String value = (env == null) ? System.getenv(name) : env.get(name);

        // Every lookup is traced at debug level with its value, and unset names show as null.
        Trace.debug(name + ": " + (value == null ? "null" : ("'" + value + "'")));
        return value;
    }

    /**
     * Look for a specific integer value in the environment.
     * @param varName name of variable to query
     * @param defaultValue default value to use in case environment variable not supplied
     * @param minValue minimum acceptable value for variable
     * @param maxValue maximum acceptable value for variable
     * @return the value from the environment if it is present and valid, otherwise the default value
     */
    public static int getIntFromEnv(String varName, int defaultValue, int minValue, int maxValue)
    {
        // Blank, unparseable and out-of-range values all fall back to the default. Both bounds are
        // inclusive: with min 1 and max 86400, "86400" is accepted but "0" and "86401" give the
        // default.
        int value = defaultValue;

        String defaultMsg = " - setting to default (" + defaultValue + ")";

        String s = EmtUtils.getenv(varName);
        if (StringUtils.isBlank(s))
        {
            Trace.debug("No value specified for env variable " + varName + defaultMsg);
        }
        else
        {
            try
            {
                // The value is not trimmed, so " 30" throws NumberFormatException and gives the
                // default.
                int i = Integer.parseInt(s);
                if (i < minValue)
                {
                    Trace.error("Value for env variable " + varName + " (" + i + ") is less than min allowed value (" +  minValue + ")" + defaultMsg);
                }
                else if (i > maxValue)
                {
                    Trace.error("Value for env variable " + varName + " (" + i + ") exceeds max allowed value (" + maxValue + ")" + defaultMsg);
                }
                else
                {
                    value = i;
                }
            }
            catch (NumberFormatException e)
            {
                Trace.error("Invalid value for env variable " + varName + " (" + s + ")" + defaultMsg);
            }
        }
        return value;
    }

    public static void setTraceLevel()
    {
        String traceLevel = EmtUtils.getenv(EMT_TRACE_LEVEL);
        // An unset or empty value leaves the current level alone. A name rejected with
        // IllegalArgumentException is logged, and the level is kept.
        if (!StringUtils.isEmpty(traceLevel))
        {
            try
            {
                int level = Trace.getLevelForName(traceLevel);
                Trace.setLevel(level);
            }
            catch (IllegalArgumentException e)
            {
                Trace.error("Invalid value for environment variable " + EMT_TRACE_LEVEL + ": '" + traceLevel + "'");
            }
        }
    }
}
