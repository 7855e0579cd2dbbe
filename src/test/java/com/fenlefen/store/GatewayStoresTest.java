/*
 * Loads the shipped gateway configuration through a solution pack and checks the stores that
 * become available to callers. It uses the CertStore, KeyPairs and PGPKeyPairs singletons, the
 * JDBC driver properties, and the user store with its groups. loadShipped builds a federated
 * configs.xml from shipped files plus extra XML strings. Other tests also use it to fill the
 * process-wide stores.
 */
package com.fenlefen.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.fed.FederatedEntityStore;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.store.keypairs.KeyPair;
import com.fenlefen.store.keypairs.KeyPairs;
import com.fenlefen.store.pgpkeypairs.PGPKeyPairs;
import com.fenlefen.store.system.JDBCDrivers;
import com.fenlefen.store.user.IdentityAttribute;
import com.fenlefen.store.user.User;
import com.fenlefen.store.user.UserStore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The certificate, key pair, PGP key pair and JDBC driver stores loaded as modules of the shipped
 * gateway configuration.
 */
public class GatewayStoresTest {
	@TempDir
	Path dir;

	/**
	 * Loads the modules of the shipped gateway files es.xml, host.xml, circuit.xml (listeners and
	 * policies that sec.xml refers to) and sec.xml, and of the extra entity store data given, as a
	 * solution pack does.
	 */
	public static ESSolutionPack loadShipped(Path dir, String... extra) throws Exception {
		// Each file becomes one store in configs.xml, in the order listed, followed by the extra
		// stores.
		StringBuilder configs = new StringBuilder("<configs>");
		for (String f : new String[] {"es.xml", "host.xml", "circuit.xml", "sec.xml"}) {
			try (InputStream in = GatewayStoresTest.class.getResourceAsStream("/dist/conf/es/gateway/" + f)) {
				Files.copy(in, dir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
			}
			configs.append("<store id='" + f + "' type='PrimaryStore' url='" + f + "'/>");
		}
		// Extra data is written to extra0.xml, extra1.xml and so on. Its entities can refer to
		// parents defined in the shipped files, such as the user store.
		for (int i = 0; i < extra.length; i++) {
			Files.writeString(dir.resolve("extra" + i + ".xml"), extra[i]);
			configs.append("<store id='extra" + i + "' type='PrimaryStore' url='extra" + i + ".xml'/>");
		}
		Files.writeString(dir.resolve("configs.xml"), configs.append("</configs>").toString());
		// Both directory properties are set process-wide to the temporary folder, so a later call
		// replaces them.
		System.setProperty("VINSTDIR", dir.toString());
		System.setProperty("VDISTDIR", dir.toString());
		// Empty resources.properties files are placed under system/conf/wspolicy/policies for both
		// the endpoint and message folders before any module loads.
		Path policies = dir.resolve("system/conf/wspolicy/policies");
		for (String t : new String[] {"endpoint", "message"}) {
			Files.createDirectories(policies.resolve(t));
			Files.writeString(policies.resolve(t).resolve("resources.properties"), "");
		}
		EntityStore es = new FederatedEntityStore();
		es.connect("federated:file:///" + dir.resolve("configs.xml"), new Properties());
		// The pack is given the same cipher as the test uses to encrypt the user passwords below.
		ESSolutionPack pack = new ESSolutionPack(es, new PasswordCipher(""), null);
		pack.loadModules(null, true);
		return pack;
	}

	@Test
	public void storesLoadFromShippedConfigurationAndServeTheirCallers() throws Exception {
		// The password is stored the way the store expects it: encrypted with the pack's cipher
		// and Base64-encoded. getPassword later returns the plain text.
		String password = Base64.getEncoder().encodeToString(new PasswordCipher("").encrypt("secret".getBytes()));
		// The parent path of the user store entity. The group's members value extends it with the
		// user's key to point at alice.
		String store = "/[UserStore]name=User Store";
		loadShipped(dir, "<entityStoreData>"
				+ "<entity type='User' parent='" + store + "'><fval name='name' value='alice'/><fval name='password' value='" + password + "'/>"
				+ "<entity type='IdentityAttribute'><fval name='name' value='email'/><fval name='value' value='alice@example.org'/></entity></entity>"
				+ "<entity type='User' parent='" + store + "'><fval name='name' value='bob'/><fval name='password' value='" + password + "'/></entity>"
				+ "<entity type='Group' parent='" + store + "'><fval name='name' value='staff'/>"
				+ "<fval name='members'><value>" + store + "/[User]name=alice</value></fval>"
				+ "<entity type='IdentityAttribute'><fval name='name' value='email'/><fval name='value' value='staff@example.org'/></entity></entity>"
				+ "</entityStoreData>");

		// Every store below is read from its singleton, which loadShipped filled.
		CertStore certs = CertStore.getInstance();
		PersonalInfo info = certs.getPersonalInfoByAlias("Gateway SSL");
		assertNotNull(info.privateKey);
		// Looking up by the subject principal returns the very same instance as the alias lookup.
		assertSame(info, certs.getPersonalInfo(PrincipalFactory.createPrincipal("CN=localhost,O=fenlefen")));
		// A chain of length 1 means the certificate's chain holds only the certificate itself.
		assertEquals(1, info.chain.length);
		// A sign and verify round trip shows that the private key belongs to the certificate's
		// public key.
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(info.privateKey);
		sig.update("data".getBytes());
		byte[] signed = sig.sign();
		sig.initVerify(info.certificate.getPublicKey());
		sig.update("data".getBytes());
		assertTrue(sig.verify(signed));

		KeyPair ssh = KeyPairs.getInstance().getKeyPairFromAlias("gateway-ssh");
		assertEquals("RSA", ssh.getPrivateKey().getAlgorithm());
		// The fingerprint is a 47-character string, and looking it up returns the same key pair as
		// the alias lookup.
		assertEquals(47, ssh.getFingerPrint().length());
		assertSame(ssh, KeyPairs.getInstance().getKeyPairFromFingerPrint(ssh.getFingerPrint()));

		assertTrue(PGPKeyPairs.getInstance().getKeyPairFromAlias("gateway-pgp").hasPrivateKey());
		assertEquals("com.mysql.cj.jdbc.Driver", JDBCDrivers.getJdbcDrivers().getProperty("mysql"));

		// group members get the group's attributes after their own; other users do not
		User alice = UserStore.getUser("alice");
		// The stored value was encrypted, so this checks that the store decrypts it with the
		// pack's cipher.
		assertEquals("secret", alice.getPassword());
		List<IdentityAttribute> mail = alice.getAttributes(UserStore.getGroups()).get("email");
		// The member's own email comes first and the group's second, in the order getAttributes
		// merges them.
		assertEquals(List.of("alice@example.org", "staff@example.org"), List.of(mail.get(0).getValue(), mail.get(1).getValue()));
		assertNull(UserStore.getUser("bob").getAttributes(UserStore.getGroups()).get("email"));
	}
}
