package com.fenlefen.fileservice.client;

import com.fenlefen.store.cert.CertStore;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Connects to FTP servers over explicit TLS (AUTH TLS) and protects the data connections too. The
 * server certificate must be one of the certificates of the certificate store, or be signed by one.
 */
public class FTPSSessionFactory extends FTPSessionFactory {

	@Override
	FTPClient createClient() {
		FTPSClient client = new FTPSClient(false);
		CertStore certs = CertStore.getInstance();
		if (certs != null)
			client.setTrustManager(certs.createTrustManager());
		else
			client.setTrustManager(null);
		return client;
	}

	@Override
	void loggedIn(FTPClient client) throws IOException {
		((FTPSClient) client).execPBSZ(0);
		((FTPSClient) client).execPROT("P");
	}

	@Override
	public String getProtcol() {
		return "ftps";
	}
}
