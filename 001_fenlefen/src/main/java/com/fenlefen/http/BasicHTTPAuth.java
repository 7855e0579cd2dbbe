package com.fenlefen.http;

import com.fenlefen.system.Base64DecodingInputStream;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;

public class BasicHTTPAuth {
	public enum AUTH_TYPE { Basic }

	public String type;  // today only "Basic" supported
	public String user;
	public String pass;
	
	public String authenticateHeader;
	
	public boolean valid() {
		return user != null && pass != null;
	}
	
	public BasicHTTPAuth(String authHeader, String realm) {
		if (authHeader != null) {  // if no auth header at all, we simply don't enter this part
			// Splitting on whitespace gives the scheme and one credentials token. An empty header
			// yields a single empty token, which fails the scheme check.
			String[] tokens = authHeader.split("\\s+");
			type = tokens[0];
			if (!type.equalsIgnoreCase(AUTH_TYPE.Basic.toString())) {
				// only the scheme is logged, never the credentials
				Trace.error("unsupported auth mechanism: '" + type + "'");
			} else if (tokens.length == 2) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					com.fenlefen.system.Util.relay(new Base64DecodingInputStream(tokens[1]), out);
					// The decoded bytes are read as ISO-8859-1. The first ':' separates user from pass;
					// without one, user and pass stay null and valid() returns false.
					String[] userAndPass = new String(out.toByteArray(), "ISO-8859-1").split(":", 2);
					if (userAndPass.length == 2) {
						user = userAndPass[0];
						pass = userAndPass[1];
					}
				} catch (Exception e) {
					// A decoding or relay failure escapes the constructor as an unchecked
					// exception.
					throw new RuntimeException("unexpected error", e);
				}
			} else {
				Trace.error("invalid HTTP basic auth header");
			}
		}
		
		// The challenge is always built, even when credentials parsed. For example, realm "kps"
		// gives: Basic realm="kps".
		authenticateHeader = AUTH_TYPE.Basic + " realm=\"" + realm + "\"";
	}

}
