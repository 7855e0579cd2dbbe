package iaik.asn1.structures;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the ASN.1 library's distinguished name (the library is not served by any registry):
 * a name held in its DER encoding.
 */
public class Name implements Principal {
	private final X500Principal name;

	public Name(byte[] encoded) {
		name = new X500Principal(encoded);
	}

	public byte[] getEncoded() {
		return name.getEncoded();
	}

	public String getName() {
		return name.getName();
	}
}
