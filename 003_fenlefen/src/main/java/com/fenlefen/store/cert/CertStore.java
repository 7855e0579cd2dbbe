package com.fenlefen.store.cert;

import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.CertificateContainer;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.StringUtil;
import com.fenlefen.dwe.EngineConfig;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.security.CertFactories;
import com.fenlefen.security.MinimalTrustManager;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.security.openssl.Engine;
import com.fenlefen.security.openssl.KeyType;
import com.fenlefen.security.openssl.OSSLPrincipal;
import com.fenlefen.security.openssl.UI;
import com.fenlefen.system.Base64DecodingInputStream;
import com.fenlefen.trace.Trace;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionInitException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;

/**
 * This class is responsible for certificate related tasks. All certificates that the gateway certificate store
 * knows about are kept in this class.
 */
public class CertStore implements LoadableModule, CertificateContainer {
	PasswordCipher cipher = null;

	/**
	 * Gets the entries of the cached map from the subject's distinguished name (key) to the personal infos
	 * for that name. The subject's DN is used as key to reduce search time when building up a certificate chain.
	 *
	 * @return the entries of the <code>Map<Principal, List<PersonalInfo>></code>
	 */
	public Iterable<Map.Entry<Principal, List<PersonalInfo>>> getAll() {
		// This is a live view of the current map, not a copy.
		return infoByPrincipalDName.entrySet();
	}
	
	private Map<Principal, List<PersonalInfo>> infoByPrincipalDName = new HashMap<Principal, List<PersonalInfo>>();
	private Map<ESPK, PersonalInfo> espkToInfo;
	private Map<String,  PersonalInfo> thumbprintToInfo;
    private Map<String, PersonalInfo> aliasToInfo;
    private Map<Principal,  Map<String, PersonalInfo>> issuerPrincipalToMapOfIssuerSerialToInfo; // one cert per [issuer, serial] allowed
    private Map<String, List<PersonalInfo>> skiToInfo;

    private static CertStore instance = null;
    
    /**
     * Gets the configured instance of the CertStore, or null if none is configured.
     *
     * @return the instance
     */
    public static CertStore getInstance(){
    	return instance;
    }
    
    private KeyStore keystore = null;
    
    public KeyStore getKeyStore() {
    	return keystore;
    }
    
    /**
     * Gets the certs from the cached <code>thumbprintToInfo</code> map
     *
     * @return the recognized certificates by the gateway keystore.
     */
    public List<X509Certificate> getCerts() {
    	// Each call builds a fresh list holding one certificate per distinct thumbprint.
    	ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
    	for (PersonalInfo i : thumbprintToInfo.values())
    		certs.add(i.certificate);
    	return certs;
    }

    /**
     * Decodes the supplied object into an <code>X509Certificate</code> instance. Certificates are returned
     * as they are, <code>byte[]</code> arrays are decoded directly and anything else is decoded from its
     * base64 text form.
     *
     * @param obj the certificate, its bytes or its base64 text
     * @return the decoded <code>X509Certificate</code>
     */
	public static X509Certificate decodeCert(Object obj) throws CertificateException {
        if (obj instanceof X509Certificate) {
            return (X509Certificate) obj;
        }
		if (obj instanceof byte[]) {
            return decodeCert((byte[]) obj);
		}
        // assume this is base64 encoded text

		return decodeCert(obj.toString());
	}

	 /**
     * Decodes the raw <code>byte[]</code> array into <code>X509Certificate</code> instances.
     *
     * @param bytes It is the byte[] from the certificate
     * @return the <code>X509Certificate</code> using the byte[] from the certificate
     */
    public static X509Certificate decodeCert(byte[] bytes) throws CertificateException {
        try {
            return (X509Certificate) CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException exp) {
            // The first parse may have consumed part of the stream, so the base64 retry reads a
            // fresh stream over the same bytes.
            InputStream is = new Base64DecodingInputStream(new ByteArrayInputStream(bytes));
            return (X509Certificate) CertFactories.defaultFactory.generateCertificate(is);
        }
    }
    /**
     * Decodes the raw <code>String</code> into <code>X509Certificate</code> instances.
     *
     * @param base64 It is the String from the certificate
     * @return the <code>X509Certificate</code> using the byte[] from the certificate
     */
	public static X509Certificate decodeCert(String base64) throws CertificateException {
		// getBytes uses the platform charset. Base64 text is ASCII, which encodes the same way in
		// the usual charsets.
		InputStream is = new Base64DecodingInputStream(
				new ByteArrayInputStream(base64.getBytes()));
		return (X509Certificate)CertFactories.defaultFactory.generateCertificate(is);
	}

	/**
	 * Instead of using CertPath object, we can use the <code>List<X509Certificate></code>
	 * 
	 * @param certPath the certificates collection that we want to convert
	 * @return the list of <code>X509Certificate</code>
	 * @throws CertificateException
	 */
	public List<X509Certificate> convertCertPath(CertPath certPath) throws CertificateException {
		List<? extends Certificate> chain = certPath.getCertificates();
		List<X509Certificate> certs = new ArrayList<X509Certificate>(chain.size());
		for (int i = 0; i < chain.size(); i++) {
			// Every element must be an X509Certificate, or the cast throws ClassCastException.
			X509Certificate sunCert = (X509Certificate)chain.get(i);
			certs.add(sunCert);
		}
		return certs;
	}
	public List<X509Certificate> decodeCertPath(String base64, String certPathEncoding) throws CertificateException {
		return decodeCertPath(base64.getBytes(), certPathEncoding);
	}

	public List<X509Certificate> decodeCertPath(byte[] bytes, String certPathEncoding) throws CertificateException {
		// Input is always base64-decoded first, so raw binary cert paths are not accepted here.
		CertPath certPath = CertFactories.defaultFactory.generateCertPath(new Base64DecodingInputStream(new ByteArrayInputStream(bytes)), certPathEncoding);
		return convertCertPath(certPath);
	}

	/**
	 * Decodes the supplied object into a collection of certificates. Accepts a single certificate, a base64
	 * <code>String</code> or <code>byte[]</code> holding a single certificate or a PKCS7 / PkiPath cert path,
	 * a certificate array, or a list of certificates or certificate arrays.
	 * 
	 * @param certObj The raw Object of the certificates list encoding (has to be decoded yet)
	 * @return the list of the decoded and parsed certificates (by all the supplied methods)
	 * @throws CertificateException if no certificate is found
	 */
	public Collection<X509Certificate> getCertificates(Object certObj) throws CertificateException {
	  	List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	  	if (certObj != null) {
	  		if (certObj instanceof X509Certificate) {
	  			certificates.add((X509Certificate)certObj);
	  		} else if (certObj instanceof String) {
	  			// The forms are tried in this order: single certificate, then PKCS7, then PkiPath.
	  			// Whitespace is stripped only for the path forms, and only the PkiPath exception
	  			// propagates.
	  			try {
	  				certificates.add(CertStore.decodeCert((String)certObj));
	  			} catch (CertificateException ce) {
	  				try {
	  					certificates.addAll(decodeCertPath(StringUtil.removeWhiteSpaces((String)certObj), "PKCS7"));
	  				} catch (CertificateException ce2) {
	  					certificates.addAll(decodeCertPath(StringUtil.removeWhiteSpaces((String)certObj), "PkiPath"));
	  				}
	  			}
	
	  		} else if (certObj instanceof byte[]) {
	  			try {
	  				certificates.add(CertStore.decodeCert((byte[])certObj));
	  			} catch (CertificateException ce) {
	  				try {
		  				certificates.addAll(decodeCertPath((byte[])certObj, "PKCS7"));
		  			} catch (CertificateException ce2) {
		  				certificates.addAll(decodeCertPath((byte[])certObj, "PkiPath"));
		  			}
	  			}
	  		} else if (certObj instanceof X509Certificate[]) {
	  			X509Certificate[] certChain = (X509Certificate[])certObj; 
	  			for (int i = 0; i < certChain.length; i++) {
	  				certificates.add(certChain[i]);
	  			}
	  		} else if (certObj instanceof List<?>) {
	  			List<?> certList = (List<?>)certObj;
	  			if (certList.size() > 0) {
	  				Object listItem = certList.get(0);
	  				// The element type is decided by the first element alone, and every element
	  				// must share it.
	  				if (listItem instanceof X509Certificate) {
	  					List<X509Certificate> singleCertList = (List<X509Certificate>)certList;
	  					for (X509Certificate cert : singleCertList)
	  						certificates.add(cert);
	  				} else if (listItem instanceof X509Certificate[]) {
	  					List<X509Certificate[]> certChainList = (List<X509Certificate[]>)certList;
	  					for (X509Certificate[] certChain : certChainList)
	  						for (int i = 0; i < certChain.length; i++)
	  							certificates.add(certChain[i]);
	  				}
	  			}
	  		}
	  	}
	  	// This is also reached for null input, an empty list and unsupported types.
	  	if (certificates.size() == 0)
	  		throw new CertificateException("No certificates found");
	  	return certificates;
	}

	/**
	 * Retrieves an instance of <code>PersonalInfo</code> for any principal in the current collection of
	 * (<code>Map</code>) infoByPrincipalDName. The current collection of <code>Certificate</code> generated
	 * personal info can be empty, or non essential for the instance - as to say that few instances might be 
	 * equal for the same distinguished name for the principal.
	 * 
	 * @param dname The principal distinguished name (<code>OSSLPrincipal</code> or
	 *              <code>iaik.asn1.structures.Name</code> instance)
	 * @return the personal info for the particular principal
	 */
	public PersonalInfo getPersonalInfo(Principal dname) {
		// Keys in infoByPrincipalDName are the principals from getSubjectDN. An iaik Name is
		// rebuilt from its DER encoding so it can match them, and any other Principal type finds
		// nothing.
		if (!(dname instanceof OSSLPrincipal)) {
			if (!(dname instanceof Name)) {
				Trace.error("cannot lookup type " + dname.getClass());
				return null;
			}

			Name name = (Name) dname;
			dname = new OSSLPrincipal(name.getEncoded());
		}
		return selectPersonalInfo(infoByPrincipalDName.get(dname));
	}

	/**
	 * Selects the info to use from the cached infos for one distinguished name. With more than one info the
	 * first one whose certificate is currently valid is chosen, otherwise the first one.
	 * 
	 * @param infosForDname the cached personal infos for one distinguished name
	 * @return 1st valid personal info
	 */
	private PersonalInfo selectPersonalInfo(List<PersonalInfo> infosForDname) {
		if (infosForDname == null || infosForDname.size() == 0) {
			return null;
		}
		
		// A lone entry is returned without a validity check, so it may be expired or not yet
		// valid.
		if (infosForDname.size() == 1) {
			return infosForDname.get(0);
		}
		
		if (Trace.isDebugEnabled()) Trace.debug("There is more than one cert in cert store for the dname " + infosForDname.get(0).certificate.getSubjectDN() +
				". Look for 1st valid cert.");

		// Entries are checked in insertion order from addEntry against the current time. If none
		// is valid, the first one added wins.
		for (PersonalInfo info : infosForDname) {
			try {
				info.certificate.checkValidity();
			} catch (CertificateNotYetValidException cneve) {
				continue;
			} catch (CertificateExpiredException cee) {
				continue;
			}			
			
			if (Trace.isDebugEnabled()) Trace.debug("Valid cert found : " + info.certificate);
			return info;
			
		}
		
		if (Trace.isDebugEnabled()) Trace.debug("No valid cert found, use : " + infosForDname.get(0).certificate);
		return infosForDname.get(0);
	}
	/**
	 * Retrieves the personal info from the entry key.
	 * 
	 * @param key the espk key. Known to the recipient
	 * @return the generated personal info for the concrete key
	 */
	public PersonalInfo getPersonalInfo(ESPK key) {
		return espkToInfo.get(key);
	}
	/**
	 * Retrieves the personal info from the cached certificates. Here supplied by the thumbprint
	 * 
	 * @param thumbprint the thumbprint of the cert
	 * @return the generated personal info for the concrete certificate
	 */
	public PersonalInfo getPersonalInfoByThumbprint(String thumbprint) {
		return thumbprintToInfo.get(thumbprint);
	}
	/**
	 * Retrieves the personal info from certificate keystore. Here supplied by specific issuer principal
	 * and particular certificate serial. The collection is queried by the principal and then by the
	 * serial associated inside the certificate 
	 * 
	 * @param issuerDname the distinguished name of the issuer
	 * @param issuerSerialNumber the serial number of the certificate
	 * @return the generated personal info for the concrete certificate
	 */
	public PersonalInfo getPersonalInfoByIssuerSerial(String issuerDname, String issuerSerialNumber) {
		// The lookup hits only if this principal equals the one getIssuerDN gave when the
		// certificate was added.
		Principal issuerPrincipal = PrincipalFactory.createPrincipal(issuerDname);
		Map<String, PersonalInfo> serialToInfo = issuerPrincipalToMapOfIssuerSerialToInfo.get(issuerPrincipal);
		if (serialToInfo == null)
			return null;
		return serialToInfo.get(issuerSerialNumber);
	}
	/**
	 * Retrieves the personal info associated with particular private key. Here the identifier is the
	 * generated ski (Subject Key Identifier) from the key
	 * 
	 * @param subjectKeyIdentifier The key identifier from particular private key
	 * @return first valid info for the particular identifier
	 */
	public PersonalInfo getPersonalInfoBySKI(String subjectKeyIdentifier) {
		return selectPersonalInfo(skiToInfo.get(subjectKeyIdentifier));
	}

	/**
	 * Retrieves the personal info associated with the particular alias (name of the cached certificate info)
	 * 
	 * @param alias the identifying key/name for the personal info
	 * @return alias the personal info associated with the particular identifier
	 */
	public PersonalInfo getPersonalInfoByAlias(String alias) {
		return aliasToInfo.get(alias);
	}
	/**
	 * Reference to the cache with the personal infos retrieved by particular alias. 
	 * 
	 * @return cached alias2PersonalInfo map
	 */
	public Map<String, PersonalInfo> getAliasToInfo() {
		// This is the internal map, not a copy, so changes to it show up in alias lookups.
		return aliasToInfo;		
	}
	
	/**
	 * Retrieves the personal info by the cached certificate subject <code>Principal</code>. If more certificates
	 * correspond to the principal the thumbprint identifies the concrete certificate boundary
	 * 
	 * @param certificate the supplied certificate to fetch
	 * @return the personal info associated with the particular certificate
	 */
	public PersonalInfo getPersonalInfoByCertificate(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
		List<PersonalInfo> infosForDname = infoByPrincipalDName.get(certificate.getSubjectDN());
		if (infosForDname == null || infosForDname.size() == 0)
			return null;
		// With a single info for the subject DN, that info is returned without comparing
		// certificates. The thumbprint decides only when several infos share the subject, and then
		// the result is null if the argument itself is not stored.
		if (infosForDname.size() == 1)
			return infosForDname.get(0);
		String thumbprint = getCertThumbprint(certificate);
		return thumbprintToInfo.get(thumbprint);
	}

    /**
     * Retrieves the certificate associated with the particular principal distinguished name
     * 
     * @param dname the supplied principal distinguished name
     * @return the certificate associated with the principal
     */
	public X509Certificate getCertificate(Principal dname) {
		PersonalInfo pi = getPersonalInfo(dname);
        return (pi == null) ? null : pi.certificate;
	}

	/**
     * Retrieves the certificate associated with the particular ESPK key
     * 
     * @param pk the supplied ESPK key from the certificate
     * @return the certificate associated key
     */
	public X509Certificate getCertificate(ESPK pk) {
		PersonalInfo pi = getPersonalInfo(pk);
        return (pi == null) ? null : pi.certificate;
 	}
	
	public X509Certificate getCertificate(PublicKey publicKey) {
		List<X509Certificate> certs = getCerts();
		for (X509Certificate cert : certs) {
			// Encoded public keys are compared. With several matches, the first in
			// thumbprintToInfo order wins, and that order is unspecified.
			if (Arrays.equals(cert.getPublicKey().getEncoded(), publicKey.getEncoded()))
				return cert;
		}
		return null;
	}

	/**
	 * Recursively adds the certificate of the personal info and those of its explicitly configured issuers
	 * to the list, following the issuer references until <code>ES_NULL_PK</code> or an unknown issuer.
	 * 
	 * @param pi the certificate personal info to start from
	 * @param list the current build of the <code>List<X509Certificate></code>
	 */
	private void buildIssuerChainR(PersonalInfo pi, List<X509Certificate> list) {
		// The certificate is added before its issuers, so the array runs from the subject to the
		// last resolvable issuer. Recursion ends only at ES_NULL_PK or at an issuer missing from
		// espkToInfo, so references must not cycle.
		list.add(pi.certificate);

		if (pi.issuerPk != EntityStore.ES_NULL_PK) {
			PersonalInfo issuerPi = espkToInfo.get(pi.issuerPk);
			if (issuerPi != null)
				buildIssuerChainR(issuerPi, list);
		}
	}

	/**
	 * Generates the particular personal info <code>X509Certificate</code> chain as an array
	 * 
	 * @param pi the generated cert personal info
	 * @return the resulting certificate chain as an array
	 */
	private X509Certificate[] buildIssuerChain(PersonalInfo pi) {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		buildIssuerChainR(pi, list);
		Trace.info("built explicit issuer chain for " + pi.certificate.getSubjectDN() + ": ");

		for (X509Certificate cert : list)
			Trace.info("\t" + cert.getSubjectDN());

		return list.toArray(new X509Certificate[list.size()]);
	}

	/**
	 * Decrypts the private key associated with the particular byte array supplied with the particular
	 * password cipher definition.
	 * 
	 * @param cipherData The supplied encrypted private key (PKCS8 once decrypted)
	 * @param cipher the cipher object required to decrypt the key
	 * @return resulting private key [from the supplied data and cipher definition]
	 */
	public static PrivateKey decryptPrivateKey(byte[] cipherData, PasswordCipher cipher) {
		PrivateKey privateKey = null;
		try {
			// Missing key data means a certificate without a private key, not an error.
			if (cipherData == null)
				return null;
			ByteArrayInputStream bais = new ByteArrayInputStream(cipher.decrypt(cipherData));
			privateKey = new com.fenlefen.security.openssl.PrivateKey(bais, null, KeyType.PKCS8);
		} catch (Exception e) {
			// Failures are logged and yield null instead of an exception, so a bad key does not
			// stop the certificate from loading.
			Trace.fatal("Cannot decrypt private key.", e);
		}
		return privateKey;
	}
	
	/**
	 * Generates the particular private key from the cached Entity certificate content and particular
	 * password cipher for that certificate entity.
	 * 
	 * @param cert The particular certificate entity
	 * @param cipher The cipher object to decode the certificate
	 * @return the resulting private key
	 */
	public static PrivateKey getPrivateKey(Entity cert, PasswordCipher cipher) {
		String engineName = cert.getStringValue("engine");
		PrivateKey privateKey = null;
		// With no engine name, or when Engine.get yields null, the key is decrypted from the "key"
		// attribute. Otherwise the engine holds it under keyId.
		Engine engine = engineName == null ? null : Engine.get(engineName);
		try {
			if (engine == null) {
				byte[] cipherData = cert.getBinaryValue("key");
				privateKey = decryptPrivateKey(cipherData, cipher);
			} else {
				String conversation = cert.getStringValue("conversation");
				// With no conversation attribute the engine gets a null UI.
				UI ui = conversation == null ? null : EngineConfig.getUI(engineName, conversation);
				Trace.debug("using UI " + ui + " (" + conversation + ")");
				String keyId = cert.getStringValue("keyId");
				privateKey = new com.fenlefen.security.openssl.PrivateKey(engine, keyId, ui);
			}
		} catch (Exception e) {
			// Any failure while loading gives a null key rather than an exception.
			privateKey = null;
			Trace.fatal("Cannot load private key from CertStore: " + e);
		}
		return privateKey;
	}

	/**
	 * Converts the supplied <code>List<X509Certificate></code> to array of X509Certificates
	 * 
	 * @param list Supplied list in
	 * @return the conversion to array
	 */
	public static X509Certificate[] getX509Array(List<X509Certificate> list) {
		X509Certificate[] certs = new X509Certificate[list.size()];
		for (int i = 0; i < list.size(); i++) {
			certs[i] = list.get(i);
		}
		return certs;
	}
	/**
	 * Constructs the data required for particular certificate [content, private key and issuer chain]. The
	 * chain is built by following the issuer references of the certificate entity in the entity store.
	 * 
	 * @param es the entity store holding the certificate entities
	 * @param caCertStore the certificate store entity
	 * @param cipher the cipher object used to retrieve the private key
	 * @param certEntity the certificate entity to build the info for
	 * @return the personal information established
	 */
	public static PersonalInfo buildPersonalInfo(EntityStore es, Entity caCertStore, PasswordCipher cipher, Entity certEntity) throws EntityStoreException {
		Trace.debug("Generating personal info for certificate ESPK " + certEntity.getPK());
	      try { 
	            // Retrieve the X509Certificate and PrivateKey.
	            byte[] certData = certEntity.getBinaryValue("content");
	            X509Certificate certificate = CertStore.decodeCert(certData);
	            PrivateKey privateKey = CertStore.getPrivateKey(certEntity, cipher);
	            // Now generate the possible chain information.
	            ESPK issuerPk = certEntity.getReferenceValue("issuer");
	            List<X509Certificate> chain = new ArrayList<X509Certificate>();
	            Entity issuerEntity;
	            // The loop ends only at ES_NULL_PK or at an issuer that is missing or fails to
	            // decode, so issuer references must not form a cycle.
	            for ( ; issuerPk != EntityStore.ES_NULL_PK ; issuerPk = issuerEntity.getReferenceValue("issuer")) {
	                issuerEntity = es.getEntity(issuerPk);
	              if ( issuerEntity == null ) {
	                    // should not be able to happen
	                  Trace.fatal("Failed to resolve issuer ESPK " + issuerPk);
	                  break;
	              }
	                byte[] issuerData = issuerEntity.getBinaryValue("content");
	                X509Certificate issuerCert = CertStore.decodeCert(issuerData);
	                if ( issuerCert == null ) {
	                    // should not be able to happen
	                  Trace.fatal("Failed to instantiate certificate for ESPK " + issuerPk);
	                    break;
	              }
	                chain.add(issuerCert);
	            }
	            // This chain holds only the issuers, not the certificate itself. The chain
	            // configure builds through buildIssuerChain starts with the certificate.
	            PersonalInfo info = CertStore.createPersonalInfo(certificate, privateKey, CertStore.getX509Array(chain));
	            info.entity = certEntity.getPK();
				info.issuerPk = certEntity.getReferenceValue("issuer");
				Trace.debug("Generated personal info for certificate " + info.certificate);

				return info;
	        } catch (EntityStoreException e) {
				// The exception is rethrown as it is so store errors are not wrapped twice.
				throw e;
	      } catch (Exception e) {
	          throw new EntityStoreException("Failed generating personal info for certificate ESPK " + certEntity.getPK(), e);
	      }
	}
	
	/**
	 * The certificate store configure module. Generates the cached certificate personal infos stored
	 * into the gateway, with the lookup maps for each certificate and the certificate chains.
	 * 
	 * @param pack the supplied solution pack access object providing gateway access based services
	 * @param caCertStore the certificate store entity whose certificate children are loaded
	 */
	public void configure(SolutionPack pack, Entity caCertStore) throws EntityStoreException {
		try {

			cipher = pack.getCipher();
			EntityStore es = pack.getStore();
			Trace.debug("CertStore.configure: Configuring");
            // load(null, null) initialises an empty in-memory keystore. This must happen before
            // addEntry runs, because addEntry only logs a failed setCertificateEntry.
            keystore = KeyStore.getInstance("JKS");
            keystore.load(null, null);

			EntityType certEntType = es.getTypeForName("Certificate");

			Collection<ESPK> caCerts;

			caCerts = es.listChildren(caCertStore.getPK(), certEntType);
			int sz = caCerts.size();

			// Clear certificate info.

			infoByPrincipalDName = new HashMap<Principal, List<PersonalInfo>>(sz);
			aliasToInfo = new HashMap<String, PersonalInfo>(sz);
			espkToInfo = new HashMap<ESPK, PersonalInfo>(sz);
			thumbprintToInfo = new HashMap<String, PersonalInfo>(sz);
			issuerPrincipalToMapOfIssuerSerialToInfo = new HashMap<Principal,  Map<String, PersonalInfo>>(sz);
			skiToInfo = new HashMap<String, List<PersonalInfo>>(sz);

			// Initialize the PortableESPKFactory
			PortableESPKFactory ppkf = PortableESPKFactory.newInstance();

			for (ESPK pk : caCerts) {
				Entity cert = es.getEntity(pk);
				byte[] certData = cert.getBinaryValue("content");
				// Content is parsed as it is, without the base64 fallback that decodeCert(byte[])
				// has. Any failure here is wrapped and ends the whole configure, with the new maps
				// partly filled and instance left unchanged.
				X509Certificate x = (X509Certificate)CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(certData));

				PrivateKey key = getPrivateKey(cert, cipher);
				String alias = cert.getStringValue("dname");
				PersonalInfo info = addEntry(x, key, alias);
				// These fields come from the entity, not the certificate, so they are set after
				// addEntry.
				info.issuerPk = cert.getReferenceValue("issuer");
				info.entity = cert.getPK();
				espkToInfo.put(pk, info);
				// Each certificate is reachable by both the local ESPK and its portable form, so
				// espkToInfo holds two keys per certificate.
				espkToInfo.put(ppkf.createPortableESPK(es, pk), info);
			}
			// Chains are built only after every certificate is registered, so an issuer is found
			// whatever order the children are listed in. Only infos held in thumbprintToInfo are
			// visited, which is one per distinct certificate encoding.
			Collection<PersonalInfo> infos = thumbprintToInfo.values();

			for (PersonalInfo info : infos) {
				if (info.issuerPk != EntityStore.ES_NULL_PK) {
					info.chain = buildIssuerChain(info);
				} else {
					info.chain = getX509CertificateChainAsArray(info.certificate);
				}
			}
		} catch (EntityStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new EntityStoreException("CertStore.configure: Exception", e);
		}
		Trace.info("cert store configured");
		// instance is published only after a successful configure; a failure leaves the earlier
		// value.
		instance = this;
	}

    public PersonalInfo addEntry(X509Certificate cert, PrivateKey privateKey, String alias)
            throws NoSuchAlgorithmException, X509ExtensionInitException, CertificateException, CodingException {
        PersonalInfo info;
        // Only a null certificate makes createPersonalInfo throw CertificateException. The empty
        // info returned in that case is in no map.
        try {
            info = createPersonalInfo(cert, privateKey, null);
        } catch (CertificateException e) {
            Trace.error("No cert supplied to be added to cert store");

            // a bad entry is skipped and an empty info is returned

            return new PersonalInfo();
        }

        Principal dname = info.certificate.getSubjectDN();

        // Associate cert with its subject DName.

        List<PersonalInfo> infosForDname = infoByPrincipalDName.get(info.certificate.getSubjectDN());
        if (infosForDname == null) {
            infosForDname = new ArrayList<PersonalInfo>();
            infoByPrincipalDName.put(info.certificate.getSubjectDN(), infosForDname);
        }
        infosForDname.add(info);

        // Associate cert with its alias.

        if (alias != null) {
            aliasToInfo.put(alias, info);
        }

        // Associate cert with thumbprint.

        thumbprintToInfo.put(getCertThumbprint(cert), info);

        // Associate cert with issuerDName + serialNumber.

        Principal issuerPrincipal = cert.getIssuerDN();



        Map<String, PersonalInfo> issuerToInfo = issuerPrincipalToMapOfIssuerSerialToInfo.get(issuerPrincipal);
        if (issuerToInfo == null) {
            issuerToInfo = new HashMap<String, PersonalInfo>();
            issuerPrincipalToMapOfIssuerSerialToInfo.put(issuerPrincipal, issuerToInfo);
        }
        // The key is the serial in decimal, as createPersonalInfo produces it. A serial of 0x1F is
        // stored as "31", so callers of getPersonalInfoByIssuerSerial must pass decimal text. A
        // second certificate with the same issuer and serial replaces the first.
        issuerToInfo.put(info.issuerDNameSerial, info);

        // Associate cert with SKI when present.

        String ski = CertFactories.getSubjectKeyIdentifier(info.certificate);
        // Certificates without an SKI cannot be found through getPersonalInfoBySKI. Several
        // certificates may share one SKI.
        if (ski != null) {
            List<PersonalInfo> infosForSKI = skiToInfo.get(ski);
            if (infosForSKI == null) {
                infosForSKI = new ArrayList<PersonalInfo>();
                skiToInfo.put(ski, infosForSKI);
            }
            infosForSKI.add(info);
        }

        // add certificate to KeyStore
        try {
            iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(info.certificate.getEncoded());
            // The keystore alias is the subject DN string, so a later certificate with the same
            // subject replaces the earlier one here while the lookup maps keep both.
            keystore.setCertificateEntry(dname.getName(), iaikCert);
        } catch (Exception e) {
            Trace.error("certificate " + info.certificate.getSubjectDN() + " cannot be converted for keystore",e);
        }

        if (Trace.isDebugEnabled()) {
            Trace.debug("Added Certificate to store {");
            Trace.indentEnter();
            try {
                Trace.debug("Subject dname:" + info.certificate.getSubjectDN());
                Trace.debug("Issuer dname: " + info.certificate.getIssuerDN());
                Trace.debug("SKI:" + ski);
                Trace.debug("Issuer dname serial: " + info.issuerDNameSerial);
                Trace.debug("Thumprint: " + getCertThumbprint(cert));
            } finally {
                Trace.indentLeave();
                Trace.debug("}");
            }
        }

        return info;
    }
	/**
	 * Unloads the <code>CertStore</code> module and clears the shared instance.
	 */
	public void unload() {
		Trace.debug("unloading certificate store");
		// After unload getInstance returns null, though this object keeps its maps.
		instance = null;
	}

	/**
	 * Loads the module; the certificates are filled in by configure.
	 */
	public void load(LoadableModule parent, String config) {
		Trace.debug("loading certificate store");
	}

	/**
	 * Generates the certificate chain for particular <code>X509Certificate</code>
	 * Returned as an object array (<code>X509Certificate[]</code>)
	 * 
	 * @param certificate The certificate to build the chain from
	 * @return the relevant certificate chain as an array object
	 */
	public X509Certificate[] getX509CertificateChainAsArray(X509Certificate certificate) {
		List<X509Certificate> chain = getX509CertificateChain(certificate, true);
		return chain.toArray(new X509Certificate[chain.size()]);
	}
	
	/**
	 * Generates the certificate chain for particular <code>X509Certificate</code>
	 * Returned as an object list (<code>List<X509Certificate></code>)
	 * 
	 * @param certificate The certificate to build the chain from
	 * @param includeUsersCert whether the supplied certificate starts the chain
	 * @return the relevant certificate chain as a list
	 */
	
	public List<X509Certificate> getX509CertificateChain(X509Certificate certificate, boolean includeUsersCert) {
		List<X509Certificate> certificateChain = new ArrayList<X509Certificate>();
		// With includeUsersCert false, a self-signed certificate yields an empty list.
		if (includeUsersCert)
			certificateChain.add(certificate);
		Principal issuerDName = certificate.getIssuerDN();
		Principal subjectDName = certificate.getSubjectDN();

		// A self-signed certificate has no further issuer.
		if (issuerDName != null && issuerDName.equals(subjectDName))
			return certificateChain;

		/*
		 * Here we assume that if two entries in the infoByPrincipalDName
		 * table have the same issuerDName, then it must have the same
		 * issuer. Maybe should do a check to verify this.
		 */
		PersonalInfo info;
		Principal nextIssuerDName;
		while (true) {
			List<PersonalInfo> infos = infoByPrincipalDName.get(issuerDName);
			if (infos == null)
				break;

			info = selectPersonalInfo(infos);
			if (info == null)
				break;

			X509Certificate issuersCert = info.certificate;
			if (issuersCert == null || certificateChain.contains(issuersCert))
				break;
			certificateChain.add(issuersCert);
			nextIssuerDName = issuersCert.getIssuerDN();
			if (nextIssuerDName.equals(issuerDName))
				break;
			issuerDName = nextIssuerDName;
		}
		return certificateChain;
	}

	/**
	 * Utility method to search the array of certificates for the "end user" certificate. We currently assume
	 * that the end user certificate will be the only certificate which isn't an issuer of another certificate
	 * in the array.
	 * 
	 * @param certs The particular certificates from supplied <code>X509Certificate</code> array
	 * @return the end user certificate, or null if none is found
	 */
	public static X509Certificate findEndUserCertificate(X509Certificate[] certs) {
		List<X509Certificate> arr = new ArrayList<X509Certificate>(certs.length);
		for (int i = 0; i < certs.length; i++)
			arr.add(certs[i]);
		return findEndUserCertificate(arr);
	}
	
	/**
	 * Searches the certificates for the "end user" certificate: maps each certificate by its issuer name and
	 * by its subject name, and returns a certificate whose subject is not the issuer of any other certificate.
	 * A single certificate is returned as it is.
	 * 
	 * @param certsIt The certificates to search
	 * @return the end certificate issued but not the issuing certificate of the chain
	 */
	public static X509Certificate findEndUserCertificate(Iterable<X509Certificate> certsIt) {
		HashMap<String, X509Certificate> issuers = new HashMap<String, X509Certificate>();
		HashMap<String, X509Certificate> subjects = new HashMap<String, X509Certificate>();

		// Keys are DN strings, so certificates with the same subject collapse to the last one.
		for (X509Certificate cert : certsIt) {
			String issuer = cert.getIssuerDN().getName();
			String subject = cert.getSubjectDN().getName();
			
			issuers.put(issuer, cert);
			subjects.put(subject, cert);
		}
		
		if (subjects.size() == 1) {
			Iterator<String> subjectIt = subjects.keySet().iterator();
			String subject = subjectIt.next();
			return subjects.get(subject);
		}
		Iterator<String> subjectIt = subjects.keySet().iterator();
		while (subjectIt.hasNext()) {
			String subject = subjectIt.next();
			if (issuers.get(subject) == null) {
				return subjects.get(subject);
			}
		}

		return null;
	}

	/**
	 * Generates the certificate fingerprint (thumbprint) <code>String</code> instance. Here used the
	 * SHA1 messageDigest. The thumbprint is BASE64 encoded
	 * 
	 * @param cert the certificate whose encoding is digested
	 * @return <code>String</code> instance from the supplied certificate
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 */
	public static String getCertThumbprint(X509Certificate cert) 
		throws NoSuchAlgorithmException, CertificateEncodingException {
        // SHA-1 gives 20 bytes, which base64 encodes to 28 characters. thumbprintToInfo keys use
        // this form, so a hex thumbprint will not match.
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] thumbprintBytes = digest.digest(cert.getEncoded());
		return Encoder.encode(thumbprintBytes);
	}

	/**
	 * Generates the thumbprint <code>String</code> instance as the BASE64 encoded SHA1 digest of the
	 * supplied <code>byte[]</code>
	 * @param certData - raw encoded data of the certificate
	 * @return base64 encoded value of the certificate thumbprint
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 */
	public static String getCertThumbprint(byte[] certData) 
	throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] thumbprintBytes = digest.digest(certData);
        return Encoder.encode(thumbprintBytes);
	}

	/**
	 * Creates the required TrustManager from the javax ssl for SSL operations
	 * 
	 * @return the trust manager over the certificates of this store
	 */
	public TrustManager createTrustManager() {
		// The trust manager holds the certificates present at the time of this call.
		return new MinimalTrustManager(getCerts());
	}

	/**
	 * Constructs the personal info from the certificate, its private key and chain. The issuer serial is
	 * taken from the certificate's serial number.
	 * 
	 * @param cert The cert encoded in the X509Certificate
	 * @param privateKey the private key used
	 * @param chain the particular chain that we want to establish within the personal info
	 * @return the certificate personal information container
	 * @throws CertificateException if no certificate is supplied
	 */
	public static PersonalInfo createPersonalInfo(X509Certificate cert, PrivateKey privateKey, X509Certificate[] chain)
		throws NoSuchAlgorithmException, X509ExtensionInitException, CertificateException, CodingException {
			if (cert == null) {
				throw new CertificateException("No certificate provided to create certificate info.");
			}
			
			PersonalInfo info = new PersonalInfo();
			info.certificate = cert; 
			info.privateKey = privateKey; 
			// BigInteger.toString gives decimal, the form the issuer-serial map is keyed by.
			info.issuerDNameSerial = cert.getSerialNumber().toString();
			info.chain = chain;

			return info;
	}
}
