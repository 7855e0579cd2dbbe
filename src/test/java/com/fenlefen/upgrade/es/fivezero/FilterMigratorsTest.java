/*
 * Copies an old-format policy resource into a temporary folder and opens it through a federated
 * entity store whose config lists it as the only primary store. It then runs two upgrade steps
 * over that store and checks the upgraded entities by shorthand key. Every assertion runs after
 * both steps have finished.
 */
package com.fenlefen.upgrade.es.fivezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.fed.FederatedEntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 5.0 filter upgrade steps, each run over the entities of its type in a policy of the old
 * format.
 */
public class FilterMigratorsTest {
	@TempDir
	Path dir;

	@Test
	public void encryptionAndUsernameFiltersAreUpgraded() throws Exception {
		// getResourceAsStream gives null when the resource is not on the test classpath, and
		// Files.copy then fails with a NullPointerException before any store is opened.
		try (InputStream in = getClass().getResourceAsStream("/upgrade/fivezero.xml")) {
			Files.copy(in, dir.resolve("policy.xml"));
		}
		// The single store entry names policy.xml by a bare file name, in the same temp folder
		// that the copy above wrote to.
		Files.writeString(dir.resolve("configs.xml"), "<configs><store id='p' type='PrimaryStore' url='policy.xml'/></configs>");
		EntityStore es = new FederatedEntityStore();
		// The finder and both migrators below are given this store only after connect has been
		// called on it.
		es.connect("federated:file:///" + dir.resolve("configs.xml"), new Properties());
		ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);

		// The assertions below read only es, so they pass only if each migrator leaves its changes
		// in that store.
		new SetEncryptionPropertiesFilterToV3Migrator().run(es, "SetEncryptionPropertiesFilter", "", es);
		new WSUsernameInsertFilterAddSigningMigrator().run(es, "WSUsernameInsertFilter", "", es);

		// The key walks from the root: first the circuit named Secure, then its
		// SetEncryptionPropertiesFilter child with the given name.
		Entity previous = shkf.getEntity("/[FilterCircuit]name=Secure/[SetEncryptionPropertiesFilter]name=Previous key");
		assertEquals("keyInMessageAttribute", previous.getStringValue("symmetricEncryptionKeyType"));
		// The KeyInfoFormat is found as a child of the filter by type alone, with no name.
		assertEquals(4, shkf.getEntity(previous.getPK(), "[KeyInfoFormat]").getIntegerValue("certLocation"));
		Entity fresh = shkf.getEntity("/[FilterCircuit]name=Secure/[SetEncryptionPropertiesFilter]name=New key");
		// The filter named New key reads null here, unlike Previous key above, so the upgrade step
		// treats the two filters differently.
		assertNull(fresh.getStringValue("symmetricEncryptionKeyType"));
		assertEquals(3, shkf.getEntity(fresh.getPK(), "[KeyInfoFormat]").getIntegerValue("publicKeyInfoMask"));

		// the signing filter sits between the token filter and the filter that followed it
		Entity token = shkf.getEntity("/[FilterCircuit]name=Secure/[WSUsernameInsertFilter]name=Token");
		// successNode holds a reference, and getEntity resolves it to the filter that now follows
		// the token filter.
		Entity signing = es.getEntity(token.getReferenceValue("successNode"));
		assertEquals("Token-GenerateTokenSignature", signing.getStringValue("name"));
		assertEquals(previous.getPK(), signing.getReferenceValue("successNode"));
		assertEquals(4, signing.getIntegerValue("additionalItemsToSign"));
		// The backslashes escape the slashes inside the namespace value so that the shorthand key
		// is not split at them; only the first referenced element specifier is compared.
		assertEquals(shkf.getEntity("/[ElementSpecifiers]/[ElementSpecifier]name=Body,namespace=http:\\/\\/schemas.xmlsoap.org\\/soap\\/envelope\\/").getPK(),
				signing.getReferenceValues("wsuIdElementSpecification").iterator().next());
		Entity xpath = es.getEntity(signing.getReferenceValue("wsuIdXPath"));
		assertEquals("//wsse:Security[@soap:actor='gw']/wsse:UsernameToken", xpath.getStringValue("xpath"));
		// Two namespace children are expected, matching the two prefixes, wsse and soap, that the
		// expression uses.
		assertEquals(2, shkf.getEntities(xpath.getPK(), "[XPathNamespace]").size());
	}
}
