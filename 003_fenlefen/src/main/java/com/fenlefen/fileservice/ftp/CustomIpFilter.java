/*
 * Adapts an IPAddressPolicy to Apache FtpServer's IP filter for incoming connections; with a null
 * policy, every address is accepted.
 */
package com.fenlefen.fileservice.ftp;

import com.fenlefen.fileservice.IPAddressPolicy;

import java.net.InetAddress;

import org.apache.ftpserver.ipfilter.IpFilter;

class CustomIpFilter implements IpFilter {

	public CustomIpFilter(IPAddressPolicy ipAddressPolicy) {
		this.ipAddressPolicy = ipAddressPolicy;
	}

	public boolean accept(InetAddress address) {
		if (ipAddressPolicy != null) {
			return ipAddressPolicy.accept(address);
		}
		return true;
	}

	private IPAddressPolicy ipAddressPolicy;
}
