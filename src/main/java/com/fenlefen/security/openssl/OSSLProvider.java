package com.fenlefen.security.openssl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

/**
 * The security provider that serves the RSA signatures of the audit log signer: the runtime's own.
 */
public class OSSLProvider {
	public static Provider getInstance() throws NoSuchAlgorithmException {
		return Signature.getInstance("SHA1withRSA").getProvider();
	}
}
