/*
 * Writes trace records at numbered levels to the console, a trace file and added destinations.
 * Every public logging method goes through write. write drops a record whose level is above the
 * current one, then builds an indented line with the level name, the time and a short thread id.
 * It prints that line to standard error for ERROR and below, or to standard output otherwise, and
 * appends it to the file under the class lock. Last, it hands the plain body to each destination.
 * The file is opened lazily by traceFile, and indentation is kept per thread.
 */
package com.fenlefen.trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide trace. Levels: 0 FATAL, 1 ALWAYS, 2 ERROR, 3 INFO, 5 DEBUG, 6 DATA (verbose).
 * A record is kept when its level is at or below the current level (FATAL and ALWAYS always
 * are). Kept records go to the console, to the trace file under VINSTDIR/trace (opened on the
 * first record once the VINSTDIR system property is set) and to every added destination.
 */
public class Trace
{
    private static final int FATAL = 0;
    private static final int ALWAYS = 1;
    private static final int ERROR = 2;
    private static final int INFO = 3;
    private static final int DEBUG = 5;
    private static final int DATA = 6;

    /**
     * Indexed by level number. Level 4 has no name, so write shows it as "4" and getLevelForName
     * accepts it only as a number.
     */
    private static final String[] NAMES = { "FATAL", "ALWAYS", "ERROR", "INFO", null, "DEBUG", "DATA" };

    /**
     * volatile, so a setLevel on one thread is seen by write on other threads without locking.
     */
    private static volatile int level = INFO;

    /**
     * Copy-on-write lets write loop over the list without a lock while destinations are added or
     * stopped; each loop sees the list as it was when the loop began.
     */
    private static final List<AbstractTraceDestination> destinations = new CopyOnWriteArrayList<AbstractTraceDestination>();

    /**
     * A one-element array lets each thread change its depth in place without setting the
     * ThreadLocal again.
     */
    private static final ThreadLocal<int[]> indent = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * file and fileTried are read and changed only under the Trace.class lock in write.
     */
    private static Writer file;
    private static boolean fileTried;

    private Trace()
    {
    }

    public static int getLevel()
    {
        return level;
    }

    public static void setLevel(int newLevel)
    {
        level = newLevel;
    }

    /**
     * @param name a level name (FATAL, ALWAYS, ERROR, INFO, DEBUG, DATA; any case) or a level number
     * @return the level number
     * @throws IllegalArgumentException when the name is no level
     */
    public static int getLevelForName(String name)
    {
        // Trimming and upper-casing mean " debug " gives 5.
        String n = name.trim().toUpperCase();
        for (int i = 0; i < NAMES.length; i++)
        {
            if (n.equals(NAMES[i]))
                return i;
        }
        try
        {
            int l = Integer.parseInt(n);
            // A number outside 0 to 6, such as 7, falls through to the exception.
            if (l >= FATAL && l <= DATA)
                return l;
        }
        catch (NumberFormatException e)
        {
            // not a number either
        }
        throw new IllegalArgumentException("unknown trace level: " + name);
    }

    public static boolean isInfoEnabled()
    {
        // Higher numbers are more verbose, so INFO is enabled at levels 3, 5 and 6.
        return level >= INFO;
    }

    public static boolean isDebugEnabled()
    {
        return level >= DEBUG;
    }

    public static boolean isVerboseEnabled()
    {
        return level >= DATA;
    }

    public static void addDestination(AbstractTraceDestination destination)
    {
        destinations.add(destination);
    }

    static void removeDestination(AbstractTraceDestination destination)
    {
        destinations.remove(destination);
    }

    /** Indents the following records of this thread one step further. */
    public static void indentEnter()
    {
        indent.get()[0]++;
    }

    /** Takes back one step of indentation of this thread. */
    public static void indentLeave()
    {
        int[] depth = indent.get();
        // Depth never goes below zero, so an unmatched indentLeave does not offset later records.
        if (depth[0] > 0)
            depth[0]--;
    }

    public static void trace(String message, int traceLevel)
    {
        write(traceLevel, message, null);
    }

    public static void fatal(String message)
    {
        write(FATAL, message, null);
    }

    public static void fatal(Throwable t)
    {
        write(FATAL, null, t);
    }

    public static void fatal(String message, Throwable t)
    {
        write(FATAL, message, t);
    }

    public static void always(String message)
    {
        write(ALWAYS, message, null);
    }

    public static void always(String message, Throwable t)
    {
        write(ALWAYS, message, t);
    }

    public static void error(String message)
    {
        write(ERROR, message, null);
    }

    public static void error(Throwable t)
    {
        write(ERROR, null, t);
    }

    public static void error(String message, Throwable t)
    {
        write(ERROR, message, t);
    }

    public static void info(String message)
    {
        write(INFO, message, null);
    }

    public static void info(Throwable t)
    {
        write(INFO, null, t);
    }

    public static void info(String message, Throwable t)
    {
        write(INFO, message, t);
    }

    public static void debug(String message)
    {
        write(DEBUG, message, null);
    }

    public static void debug(Throwable t)
    {
        write(DEBUG, null, t);
    }

    public static void debug(String message, Throwable t)
    {
        write(DEBUG, message, t);
    }

    public static void verbose(String message)
    {
        write(DATA, message, null);
    }

    private static void write(int traceLevel, String message, Throwable t)
    {
        // FATAL and ALWAYS pass at any level, as does any negative level. For example, at INFO (3)
        // a DEBUG (5) record is dropped, while an ERROR (2) record is kept.
        if (traceLevel > ALWAYS && traceLevel > level)
            return;
        StringBuilder text = new StringBuilder();
        // Four spaces per step of this thread's depth, so a depth of 2 gives eight spaces.
        for (int i = indent.get()[0]; i > 0; i--)
            text.append("    ");
        if (message != null)
            text.append(message);
        if (t != null)
        {
            if (message != null)
                text.append(": ");
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // Trimming removes the line break that ends the printed stack trace.
            text.append(sw.toString().trim());
        }
        long date = System.currentTimeMillis();
        String body = text.toString();
        // Levels without a name, such as 4 or -1, are shown as their number.
        String name = traceLevel >= 0 && traceLevel < NAMES.length && NAMES[traceLevel] != null ? NAMES[traceLevel] : String.valueOf(traceLevel);
        // Only the low 16 bits of the thread id are shown, as four hex digits; id 70000 (0x11170)
        // shows as 1170.
        String line = String.format("%-6s %s [%04x] %s", name,
                new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss.SSS").format(new Date(date)),
                Thread.currentThread().getId() & 0xffff, body);
        PrintStream console = traceLevel <= ERROR ? System.err : System.out;
        console.println(line);
        synchronized (Trace.class)
        {
            // Opening and writing inside one lock keeps lines from different threads apart and
            // lets only one thread open the file.
            Writer w = traceFile();
            if (w != null)
            {
                try
                {
                    w.write(line);
                    w.write(System.lineSeparator());
                    w.flush();
                }
                catch (IOException e)
                {
                    // After a write error the file is dropped. Because fileTried is already set,
                    // no new file is opened, and later records reach only the console and the
                    // destinations.
                    file = null;
                }
            }
        }
        // Destinations get the body without the level, time and thread prefix, and they are called
        // outside the lock.
        for (AbstractTraceDestination d : destinations)
            d.write(traceLevel, date, body);
    }

    private static Writer traceFile()
    {
        // While VINSTDIR is unset, each call returns null without setting fileTried, so the file
        // can still be opened once the property appears.
        if (file == null && !fileTried)
        {
            String inst = System.getProperty("VINSTDIR");
            if (inst == null)
                return null;
            fileTried = true;
            File dir = new File(inst, "trace");
            dir.mkdirs();
            // The file name carries the time of opening, and append mode keeps an existing file of
            // that name.
            File f = new File(dir, "trace_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".trc");
            try
            {
                file = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                // A failed open is reported once on standard error; fileTried stays set, so
                // tracing goes on without a file.
                System.err.println("cannot open trace file " + f + ": " + e);
            }
        }
        return file;
    }
}
