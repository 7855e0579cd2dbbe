package com.fenlefen.security.cert;

import com.fenlefen.security.openssl.OSSLPrincipal;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * Creates principals from distinguished name text, comparable with the subject and issuer names of
 * the certificates.
 */
public class PrincipalFactory {
	public static Principal createPrincipal(String dname) {
		return new OSSLPrincipal(new X500Principal(dname).getEncoded());
	}
}
