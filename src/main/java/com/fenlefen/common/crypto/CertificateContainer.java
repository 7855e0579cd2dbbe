package com.fenlefen.common.crypto;

/**
 * Something that holds certificates (and their private keys).
 */
public interface CertificateContainer
{
}
