/*
 * Supplies the SSH server's identification key pair to the sshd host key machinery, read once at
 * construction from a configuration entity. The constructor prefers the entity's "sslCertificate"
 * reference and otherwise falls back to its "keyPair" reference. Either path fills the shared key
 * and type fields, which getKeyTypes, loadKey and loadKeys then only read. The type is the SSH
 * name mapped from the Java algorithm name, so an RSA key is offered as "ssh-rsa".
 */
package com.fenlefen.fileservice.integration;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.store.keypairs.KeyPairs;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.SessionContext;

/**
 * Implementation of KeyPairProvider that loads the SSH server identification
 * key from Fenlefen configuration.
 * 
 */
public class FenlefenKeyPairProvider implements KeyPairProvider
{

  @Override
  public Iterable<String> getKeyTypes(SessionContext session) throws IOException, GeneralSecurityException
  {
    return Collections.singletonList(type);
  }

  @Override
  public KeyPair loadKey(SessionContext session, String type) throws IOException, GeneralSecurityException
  {
    // A null type, left by an unmapped algorithm, makes every lookup return null. Otherwise only
    // the exact SSH name matches, so asking for "ssh-dss" when holding an RSA key gives null.
    if (this.type != null && this.type.equals(type))
    {
      return key;
    }
    return null;
  }

  @Override
  public Iterable<KeyPair> loadKeys(SessionContext session) throws IOException, GeneralSecurityException
  {
    return Collections.singletonList(key);
  }

  public FenlefenKeyPairProvider(Entity entity) throws InvalidKeyException, NoSuchAlgorithmException,
      InvalidKeySpecException
  {
    Trace.debug("Initializing key pair provider without password.");
    ESPK certRef = entity.getReferenceValue("sslCertificate");
    // A reference equal to the store's null key counts as absent, just like a Java null, and sends
    // initialization to the key pair reference instead.
    if (certRef != null && !EntityStore.ES_NULL_PK.equals(certRef))
    {
      initFromCert(certRef);
    } else
    {
      ESPK keyPairRef = entity.getReferenceValue("keyPair");
      initFromKeyPair(keyPairRef);
    }
    Trace.debug("Complete.");
  }

  private void initFromCert(ESPK certRef) throws NoSuchAlgorithmException, InvalidKeyException
  {
    CertStore store = CertStore.getInstance();
    PublicKey publicKey = store.getPersonalInfo(certRef).certificate.getPublicKey();
    PrivateKey privateKey = store.getPersonalInfo(certRef).privateKey;
    // translate the private key into a key of the provider matching the public
    // key's algorithm
    KeyFactory keyFactory = KeyFactory.getInstance(publicKey.getAlgorithm());
    // If the stored private key cannot be handled by the factory for the certificate's algorithm,
    // translateKey throws InvalidKeyException, which propagates out of the constructor.
    privateKey = (PrivateKey) keyFactory.translateKey(privateKey);

    key = new KeyPair(publicKey, privateKey);
    type = toSshdType(publicKey.getAlgorithm());
  }

  private void initFromKeyPair(ESPK keyPairRef) throws NoSuchAlgorithmException, InvalidKeySpecException,
      InvalidKeyException
  {
    final com.fenlefen.store.keypairs.KeyPair keyPair = KeyPairs.getInstance().getKeyPair(keyPairRef);
    key = new KeyPair(keyPair.getPublicKey(), keyPair.getPrivateKey());
    type = toSshdType(keyPair.getAlgorithm());
  }

  /**
   * Only "RSA" and "DSA" are mapped, compared case-sensitively. Any other name, for example "EC",
   * is logged as an error and yields null, and getKeyTypes then returns that null as its single
   * entry.
   */
  private static String toSshdType(String javaKeyType)
  {
    if (javaKeyType.equals("RSA"))
      return "ssh-rsa";
    if (javaKeyType.equals("DSA"))
      return "ssh-dss";
    Trace.error("Unknown key type: " + javaKeyType);
    return null;
  }

  private KeyPair key;
  private String type;

}
