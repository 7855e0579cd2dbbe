package iaik.x509;

/**
 * Stand-in for the X.509 library's extension parsing error (the library is not served by any
 * registry).
 */
public class X509ExtensionInitException extends Exception {
	private static final long serialVersionUID = 1L;
}
