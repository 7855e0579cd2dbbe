package com.fenlefen.security.openssl;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name held in its DER encoding. It equals any principal with the same canonical
 * name, including the subject and issuer names that certificates return, and hashes like them.
 */
public class OSSLPrincipal implements Principal {
	private final X500Principal name;

	public OSSLPrincipal(byte[] encoded) {
		name = new X500Principal(encoded);
	}

	public String getName() {
		return name.getName();
	}

	public boolean equals(Object o) {
		if (o instanceof OSSLPrincipal)
			return name.equals(((OSSLPrincipal) o).name);
		if (o instanceof X500Principal)
			return name.equals(o);
		if (!(o instanceof Principal))
			return false;
		try {
			return canonical().equals(new X500Principal(((Principal) o).getName()).getName(X500Principal.CANONICAL));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The hash of the canonical name, as the certificates' own name objects use. */
	public int hashCode() {
		return canonical().hashCode();
	}

	private String canonical() {
		return name.getName(X500Principal.CANONICAL);
	}

	public String toString() {
		return getName();
	}
}
