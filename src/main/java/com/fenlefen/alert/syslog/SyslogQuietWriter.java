package com.fenlefen.alert.syslog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes messages to a remote syslog daemon as syslog datagrams (RFC 3164) over UDP. The host is
 * given as "host" or "host:port"; the port is 514 when not given.
 */
public class SyslogQuietWriter {

	private static final int DEFAULT_PORT = 514;

	private final InetAddress address;
	private final int port;
	private final int facility;

	private SyslogQuietWriter(InetAddress address, int port, int facility) {
		this.address = address;
		this.port = port;
		this.facility = facility;
	}

	public static SyslogQuietWriter createWriter(String syslogHost, String facilityName) {
		String host = syslogHost.trim();
		int port = DEFAULT_PORT;
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(':') == colon) {
			port = Integer.parseInt(host.substring(colon + 1).trim());
			host = host.substring(0, colon);
		}
		try {
			return new SyslogQuietWriter(InetAddress.getByName(host), port, SysLogUtil.getFacility(facilityName));
		} catch (IOException e) {
			throw new IllegalArgumentException("unknown syslog host " + syslogHost, e);
		}
	}

	/** The facility, shifted as in the priority of a syslog message. */
	public int getSyslogFacility() {
		return facility;
	}

	/**
	 * @param level the syslog severity, 0 (emergency) to 7 (debug)
	 */
	public void write(String message, int level) throws IOException {
		String header = "<" + (facility | (level & 7)) + ">"
				+ new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date()) + " "
				+ InetAddress.getLoopbackAddress().getHostName() + " gateway: ";
		byte[] b = (header + message).getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, address, port));
		}
	}
}
