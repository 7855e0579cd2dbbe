package iaik.x509;

import com.fenlefen.security.openssl.Certificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Stand-in for the X.509 library's certificate (the library is not served by any registry): a
 * certificate parsed from its encoding by the runtime's certificate factory.
 */
public class X509Certificate extends Certificate {
	private static final long serialVersionUID = 1L;

	public X509Certificate(byte[] encoded) throws CertificateException {
		super(parse(encoded));
	}

	private static java.security.cert.X509Certificate parse(byte[] encoded) throws CertificateException {
		return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
	}
}
