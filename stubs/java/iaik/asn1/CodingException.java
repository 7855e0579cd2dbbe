package iaik.asn1;

/**
 * Stand-in for the ASN.1 library's coding error (the library is not served by any registry).
 */
public class CodingException extends Exception {
	private static final long serialVersionUID = 1L;
}
