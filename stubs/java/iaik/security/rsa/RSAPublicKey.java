package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

/**
 * Stand-in for the RSA library's public key (the library is not served by any registry): the key of
 * a modulus and public exponent.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {
	private static final long serialVersionUID = 1L;

	private final java.security.interfaces.RSAPublicKey key;

	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws GeneralSecurityException {
		key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
