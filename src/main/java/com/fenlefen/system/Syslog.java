package com.fenlefen.system;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.fenlefen.trace.Trace;

/**
 * The local syslog: messages go as syslog datagrams (RFC 3164) to the syslog daemon of this
 * machine, on the loopback address at the UDP port of the system property "local.syslog.port"
 * (514 when unset).
 */
public class Syslog
{
    private static int facility;

    private Syslog()
    {
    }

    /**
     * @param logFacility the facility as C's openlog takes it (the code shifted left by 3, as
     * LOG_USER = 8)
     */
    public static synchronized void openLog(int logFacility)
    {
        facility = logFacility;
    }

    /**
     * @param level the syslog severity, 0 (emergency) to 7 (debug)
     */
    public static synchronized void writeLog(int level, String message)
    {
        String header = "<" + (facility | (level & 7)) + ">"
                + new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date()) + " "
                + InetAddress.getLoopbackAddress().getHostName() + " gateway: ";
        byte[] b = (header + message).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket())
        {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), Integer.getInteger("local.syslog.port", 514)));
        }
        catch (IOException e)
        {
            Trace.error("cannot write to the local syslog", e);
        }
    }
}
