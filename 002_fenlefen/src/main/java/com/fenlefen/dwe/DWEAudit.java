/*
 * Writes audit records for HTTP connections and for HTTPS and SSL session outcomes through
 * Audit.write. HTTP connect records carry a user name taken from the request headers and metadata
 * for Host, Referer and the request path. Failure and session records always use "N/A" as the
 * user. The session records carry the client address only when one is given.
 */
package com.fenlefen.dwe;

import com.fenlefen.api.ApiUtil;
import com.fenlefen.audit.Audit;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.mime.HeaderSet;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class DWEAudit {
	
	public static void httpConnected(ServerTransaction txn) {
		String clientAddr = txn.getRemoteAddr().getAddress().getHostAddress();
		String auditMsg = "HTTP client connected from '" + clientAddr + "' address";
		// The id depends on the service type, so Service must already be initialised before any
		// HTTP record is written.
		int eventId = getCommsEventId();

		HeaderSet headers = txn.getHeaders();
		String userName = getUserName(headers);

		Map<String, String> auditMeta = new HashMap<>();
		String host = headers.getHeader("Host");
		if (host != null) {
			auditMeta.put("Host", host);
		}
		String referer = headers.getHeader("Referer");
		if (referer != null) {
			auditMeta.put("Referer", referer);
		}

		// strip any query string params before passing the request URI as metadata
		String requestURI = txn.getRequestURI();
		// For example, "/api/items?id=7" is stored as "/api/items". A null URI gives -1 here, so
		// the requestURI entry holds null.
		int lastIndex = requestURI != null ? requestURI.indexOf('?') : -1;
		auditMeta.put("requestURI", lastIndex < 0 ? requestURI : requestURI.substring(0, lastIndex));
		// A request with no identifiable user is audited under "N/A".
		if (userName == null) {
			Audit.write(auditMsg, eventId, "N/A", "success", "", auditMeta);
		} else {
			Audit.write(auditMsg, eventId, userName, "success", "", auditMeta);
		}
	}
	
	public static void httpFailed(InetSocketAddress clientAddr, String info) {
		// A null address gives an empty IP in the message, so the failure is still recorded.
		String clientIP = clientAddr != null ? clientAddr.getAddress().getHostAddress() : "";
		String auditMsg = "HTTP client connection from '" + clientIP + "' address failed";
		int eventId = getCommsEventId();
		Audit.write(auditMsg, eventId, "N/A", "failure", info);
	}

	private static int getCommsEventId() {
		// Gives 2202 when the service type is "FenlefenGateway", and 2200 otherwise.
		boolean isGateway = Service.getInstance().getType().equals("FenlefenGateway");
		return isGateway ? 2202 : 2200;
	}

	/**
	 * The authentication.subject.id header wins, and only when it is absent is the Authorization
	 * header passed to ApiUtil.getUsername. A null result makes the caller use "N/A".
	 */
	private static String getUserName(HeaderSet headers) {
		String userName = headers.getHeader("authentication.subject.id");
		if (userName == null) {
			String authN = headers.getHeader("Authorization");
			userName = ApiUtil.getUsername(authN);
		}
		return userName;
	}
	

	
	/**
	 * Session events use fixed ids: SSL success 2400, HTTPS success 2401, SSL failure 2402, HTTPS
	 * failure 2403.
	 */
	public static void httpsEstablished(InetSocketAddress clientAddr, String info) {
		logEvent("HTTPS session established", 2401, "success", clientAddr, info);
	}
	
	public static void httpsFailed(InetSocketAddress clientAddr, String info) {
		logEvent("HTTPS session establishment failed", 2403, "failure", clientAddr, info);
	}

	public static void sslEstablished(InetSocketAddress clientAddr, String info) {
		logEvent("SSL session established", 2400, "success", clientAddr, info);
	}
	
	public static void sslFailed(InetSocketAddress clientAddr, String info) {
		logEvent("SSL session establishment failed", 2402, "failure", clientAddr, info);
	}

	/**
	 * Shared writer for the session events. The clientAddr entry is added only when an address is
	 * given, and the user is always "N/A".
	 */
	private static void logEvent(String message, int eventId, String outcome, InetSocketAddress clientAddr,
			String info) {
		Map<String, String> auditMeta = new HashMap<>();
		if (clientAddr != null) {
			auditMeta.put("clientAddr", clientAddr.getAddress().getHostAddress());
		}
		Audit.write(message, eventId, "N/A", outcome, info, auditMeta);
	}

}
