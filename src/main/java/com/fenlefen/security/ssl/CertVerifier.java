package com.fenlefen.security.ssl;

/**
 * The peer certificate check under its newer package.
 */
public interface CertVerifier extends com.fenlefen.security.openssl.CertVerifier {
}
