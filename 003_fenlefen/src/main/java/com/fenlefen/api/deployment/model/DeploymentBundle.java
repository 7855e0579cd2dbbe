/*
 * Builds and reads deployment bundles, which are JAR archives held in memory as data, with
 * manifest main attributes that mirror the properties map and entries stored under a folder named
 * after the Id property. One group of constructors creates a new archive from a directory, from
 * gzip-compressed store data plus a configs manifest, or from a federated store; three of them
 * stamp a fresh Id and Timestamp first. Another group loads an existing archive from a file,
 * stream or directory and rebuilds properties from its manifest. Properties must hold the Id
 * before any entry is written, because every entry name and lookup is prefixed with it. The
 * writers, the extractors and getFileContents each reparse data from the start on every call.
 */
package com.fenlefen.api.deployment.model;

import com.fenlefen.common.util.FileUtil;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.fed.FederatedEntityStore;
import com.fenlefen.es.fed.StoreData;
import com.fenlefen.es.fed.assembly.Assembly;
import com.fenlefen.es.fed.assembly.Store;
import com.fenlefen.es.fed.assembly.StoreManager;
import com.fenlefen.es.util.MD5BuddyWriter;
import com.fenlefen.system.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Serialised by JAXB or Jackson as two fields, properties then data, in that order; the getters
 * marked XmlTransient are views over properties and are left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlType(propOrder = {"properties", "data"})
public class DeploymentBundle {

	public static final String NAME_DEFAULT_PROPERTY = "Name";
	public static final String DESCRIPTION_DEFAULT_PROPERTY = "Description";
	public static final String VERSION_DEFAULT_PROPERTY = "Version";
	public static final String VERSIONCOMMENT_DEFAULT_PROPERTY = "VersionComment";
	public static final String ID_DEFAULT_PROPERTY = "Id";
	public static final String TIMESTAMP_DEFAULT_PROPERTY = "Timestamp";
	
	// Entry name of the store manager's configuration inside the Id folder, for example
	// "abc/configs.xml" when the Id is "abc".
	private static final String CONFIGS = "configs.xml";

	public static final String MANIFEST_DIR = "meta-inf";
	public static final String MANIFEST_FILE = "manifest.mf";
	// Suffix of the file that writeToFile produces, so a bundle with Id "abc" is written as
	// "abc.fed".
	public static final String FILE_EXTENSION = ".fed";

	@XmlElement
	private Map<String, String> properties = new HashMap<String, String>();
	
	@XmlElement
	private byte[] data;

	public DeploymentBundle() {
		super();
	}

	public DeploymentBundle(File sourceDir, Map<String, String> properties) throws IOException {
		super();

		// Caller values are copied first so the Id and Timestamp put below override any the caller
		// passed.
		this.properties = new TreeMap<String, String>(new ManifestEntryComparator());
		this.properties.putAll(properties);
		
		this.properties.put(ID_DEFAULT_PROPERTY, UUID.randomUUID().toString());
		this.properties.put(TIMESTAMP_DEFAULT_PROPERTY, new Long(System.currentTimeMillis()).toString());
		
		ByteArrayOutputStream warBytesOs = new ByteArrayOutputStream();

		// The manifest is made after Id and Timestamp are set, so both appear in it, and the Id
		// also names the folder that holds each entry.
		createWarFromSourceDir(sourceDir, createNewManifest(), warBytesOs);
		this.data = warBytesOs.toByteArray();
		warBytesOs.close();
	}
	
	public DeploymentBundle(String sourceDirname, Map<String, String> properties) throws IOException {
		this(new File(sourceDirname), properties);
	}
	
	// Builds an archive that holds only the manifest, since a null source directory adds no
	// entries; no Id or Timestamp is generated, so the caller's map decides them.
	public DeploymentBundle(Map<String, String> properties) throws IOException {
		super();

		this.properties = new TreeMap<String, String>(new ManifestEntryComparator());
		this.properties.putAll(properties);

		ByteArrayOutputStream warBytesOs = new ByteArrayOutputStream();

		createWarFromSourceDir(null, createNewManifest(), warBytesOs);
		this.data = warBytesOs.toByteArray();
		warBytesOs.close();
	}
	
	public DeploymentBundle(File file) throws IOException {
		super();
		
		// A regular file is taken to be a finished archive; anything else is treated as a source
		// directory that holds meta-inf/manifest.mf.
		if (file.isFile()) {
			// Open as war file
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Util.relay(fis, bos);
			data = bos.toByteArray();
			fis.close();
			bos.close();

			// The file is opened a second time because the first stream has been consumed to fill
			// data; the JarInputStream reads the manifest from the start of the archive.
			fis = new FileInputStream(file);
			JarInputStream jarIs = null;
			try {
				jarIs = new JarInputStream(fis);
				Manifest manifest = jarIs.getManifest();
				if (manifest == null) {
					throw new IOException("Manifest in war file '" + file + "' is null");
				}

				copyDetailsFromManifest(manifest);
			}
			finally {
				fis.close();
				if (jarIs != null) {
					jarIs.close();
				}
			}
		}
		else {
			ByteArrayOutputStream warBytesOs = new ByteArrayOutputStream();

			// readManifest runs as an argument before createWarFromSourceDir starts, so
			// properties, and with them the Id used for entry names, come from the directory's own
			// manifest.
			createWarFromSourceDir(file, readManifest(file), warBytesOs);
			this.data = warBytesOs.toByteArray();
			warBytesOs.close();
		}
	}

	public DeploymentBundle(String warFilename) throws IOException {
		this(new File(warFilename));
	}
	
	// Reads the whole stream into data and closes the caller's stream, then parses the buffered
	// bytes to recover the properties; it throws IOException when the archive has no manifest.
	public DeploymentBundle(InputStream is) throws IOException {
		super();
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Util.relay(is, bos);
		data = bos.toByteArray();
		is.close();
		bos.close();

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		JarInputStream jarIs = new JarInputStream(bis);
		Manifest manifest = jarIs.getManifest();
		if (manifest == null) {
			throw new IOException("Manifest in stream is null");
		}

		copyDetailsFromManifest(manifest);

		bis.close();
		jarIs.close();
	}

	// Builds a bundle from a configs manifest and store contents matched to the active assembly's
	// stores by store ID; it stamps a new Id and Timestamp like the directory constructor.
	public DeploymentBundle(byte[] configManifest, StoreData[] storeDatas, Map<String, String> properties)
		throws IOException, EntityStoreException {
		super();
		
		this.properties = new TreeMap<String, String>(new ManifestEntryComparator());
		this.properties.putAll(properties);

		this.properties.put(ID_DEFAULT_PROPERTY, UUID.randomUUID().toString());
		this.properties.put(TIMESTAMP_DEFAULT_PROPERTY, new Long(System.currentTimeMillis()).toString());

		ByteArrayOutputStream warBytesOs = new ByteArrayOutputStream();

		createBundleFromStoreData(configManifest, storeDatas, createNewManifest(), warBytesOs);
		this.data = warBytesOs.toByteArray();
	}
	
	// For each component store of the active assembly, this writes the decompressed store as
	// Id/url followed by its companion digest entry, then ends with Id/configs.xml written by the
	// StoreManager. Stores with no matching StoreData are skipped, and when several StoreData
	// share an ID the last one in the array wins.
	private void createBundleFromStoreData(byte[] configsManifest, StoreData[] storeDatas, Manifest manifest, OutputStream os)
		throws IOException, EntityStoreException {
		
		JarOutputStream jarOs = new JarOutputStream(os, manifest);
		StoreManager sm = new StoreManager(configsManifest);
		Assembly assembly = sm.getActiveAssembly();
		for (Store store : assembly.componentStores) {
			String storeID = store.getID();
			String url = store.getURL();
			StoreData storeData = null;
			for ( StoreData sd : storeDatas ) {
				if (storeID.equals(sd.getStoreID())) {
					storeData = sd;
				}
			}
			
			if (storeData != null) {
				// deflate reverses gzip compression, so the archive holds the plain store bytes.
				byte[] unzipped = deflate(storeData.getData());
			
				JarEntry entry = new JarEntry(properties.get(ID_DEFAULT_PROPERTY) + "/" + url);
				jarOs.putNextEntry(entry);
				ByteArrayInputStream bis = new ByteArrayInputStream(unzipped);
				Util.relay(bis, jarOs);
				bis.close();
				jarOs.closeEntry();
				
				addStoreMD5(url, unzipped, jarOs);
			}
		}
		
		JarEntry entry = new JarEntry(properties.get(ID_DEFAULT_PROPERTY) + "/" + CONFIGS);
		jarOs.putNextEntry(entry);
		
		sm.save(jarOs);
	}

	// Passes the store bytes through the stream that MD5BuddyWriter wraps, then writes the bytes
	// that buddy.write emits as an entry. That entry is named by getDefaultMessageDigestFile for
	// the store URL and placed in the same Id folder as the store.
	private void addStoreMD5(String url, byte[] unzippedStoreData, JarOutputStream jarOs) throws IOException {
		MD5BuddyWriter buddy = new MD5BuddyWriter();

		ByteArrayInputStream buddyIs = new ByteArrayInputStream(unzippedStoreData);
		ByteArrayOutputStream buddyOs = new ByteArrayOutputStream();
		Util.relay(buddyIs, buddyOs);
		
		OutputStream fos = buddy.wrap(buddyOs);
		fos.write(unzippedStoreData);
		fos.close();
		
		ByteArrayOutputStream md5Os = new ByteArrayOutputStream();
		buddy.write(md5Os);
		byte[] md5 = md5Os.toByteArray();

		String md5Url = buddy.getDefaultMessageDigestFile(new File(url)).toString();
		JarEntry md5Entry = new JarEntry(properties.get(ID_DEFAULT_PROPERTY) + "/" + md5Url);
		jarOs.putNextEntry(md5Entry);
		
		ByteArrayInputStream md5Is = new ByteArrayInputStream(md5);
		Util.relay(md5Is, jarOs);
		md5Is.close();
		jarOs.closeEntry();
	}
	
	// Captures the current contents of a connected federated store as a new bundle with a fresh Id
	// and Timestamp.
	public DeploymentBundle(FederatedEntityStore fedStore, Map<String, String> properties)
			throws IOException, EntityStoreException {
		super();
		
		this.properties = new TreeMap<String, String>(new ManifestEntryComparator());
		this.properties.putAll(properties);

		this.properties.put(ID_DEFAULT_PROPERTY, UUID.randomUUID().toString());
		this.properties.put(TIMESTAMP_DEFAULT_PROPERTY, new Long(System.currentTimeMillis()).toString());

		ByteArrayOutputStream warBytesOs = new ByteArrayOutputStream();

		createWarFromFedStore(fedStore, createNewManifest(), warBytesOs);
		this.data = warBytesOs.toByteArray();
		warBytesOs.close();
	}
	
	// Walks the store data the federated store reports rather than the assembly's store list,
	// using the assembly only to map each store ID to its URL.
	private void createWarFromFedStore(FederatedEntityStore fedStore, Manifest manifest, OutputStream os)
		throws IOException, EntityStoreException {

		JarOutputStream jarOs = new JarOutputStream(os, manifest);
		Assembly assembly = fedStore.getAssembly();
		StoreData[] sds = fedStore.getStoreData();
		for (StoreData sd : sds) {
			Store s = assembly.getStoreForID(sd.getStoreID());
			String url = s.getURL();

			// In-memory stores are written under their plain URL
			if (url.startsWith("test:inmemory:")) {
				// For example, "test:inmemory:primary.xml" becomes the entry Id/primary.xml;
				// extractToEntityStore adds the prefix back when it rebuilds in-memory stores.
				url = url.substring("test:inmemory:".length());
			}
			
			JarEntry entry = new JarEntry(properties.get(ID_DEFAULT_PROPERTY) + "/" + url);
			jarOs.putNextEntry(entry);

			byte[] unzipped = deflate(sd.getData());
			
			ByteArrayInputStream bis = new ByteArrayInputStream(unzipped);
			Util.relay(bis, jarOs);
			bis.close();
			jarOs.closeEntry();
			
			addStoreMD5(url, unzipped, jarOs);
		}

		JarEntry entry = new JarEntry(properties.get(ID_DEFAULT_PROPERTY) + "/" + CONFIGS);
		jarOs.putNextEntry(entry);

		StoreManager sm = null;
		// A StoreManager built from the assembly location is preferred; otherwise the assembly's
		// own manager writes configs.xml.
		if (fedStore.getAssemblyLoc() != null) {
			sm = new StoreManager(fedStore.getAssemblyLoc());
		}
		else {
			sm = fedStore.getAssembly().getStoreManager();
		}
		sm.save(jarOs);
	}
	
	// Decompresses gzip data into a new array; a stream that is not gzip fails with IOException.
	private static byte[] deflate(byte[] orig) throws IOException {
		InputStream is = new GZIPInputStream(new ByteArrayInputStream(orig));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FileUtil.relay(is, bos);
		return bos.toByteArray();
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> props) {
		properties = props;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	private void createWarFromSourceDir(File sourceDir, Manifest manifest, OutputStream os) throws IOException {

		if ((sourceDir != null) && !sourceDir.exists()) {
			throw new IOException("Source directory '" + sourceDir.toString() + "' for deployment WAR does not exist");
		}

		JarOutputStream jarOs = new JarOutputStream(os, manifest);

		if (sourceDir != null) {
			File[] deploymentFiles = sourceDir.listFiles();
			for (File deploymentFile : deploymentFiles) {
				if (deploymentFile.isFile()) {
					JarEntry entry = new JarEntry(properties.get(ID_DEFAULT_PROPERTY) + "/" + deploymentFile.getName());
					jarOs.putNextEntry(entry);

					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(deploymentFile));
					Util.relay(bis, jarOs);
					bis.close();
					jarOs.closeEntry();
				}
			}
		}

		// finish completes the JAR format; closing also closes os, which for the
		// ByteArrayOutputStream callers used here has no effect on the bytes already written.
		jarOs.finish();
		jarOs.close();
	}

	// Manifest-Version is put first and can then be overridden by a property of the same name.
	// Each property name goes through the Attributes.Name constructor, which throws
	// IllegalArgumentException for names that are not valid manifest attribute names.
	private Manifest createNewManifest() {
		Manifest manifest = new Manifest();

		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");

		for ( String name : properties.keySet() ) {
			attributes.put(new Attributes.Name(name), properties.get(name));
		}
		return manifest;
	}

	// Reads sourceDir/meta-inf/manifest.mf with the lowercase path as written, loading its
	// attributes into properties as a side effect, and fails with FileNotFoundException when the
	// file is absent.
	private Manifest readManifest(File sourceDir) throws IOException {
		Manifest manifest = null;

		File manifestFile = new File(sourceDir, MANIFEST_DIR);
		manifestFile = new File(manifestFile, MANIFEST_FILE);

		FileInputStream fis = new FileInputStream(manifestFile);
		manifest = new Manifest(fis);
		
		copyDetailsFromManifest(manifest);
		
		fis.close();

		return manifest;
	}
	
	// Replaces properties with every main attribute of the manifest, so Manifest-Version ends up
	// among them next to Id, Timestamp and the descriptive fields.
	private void copyDetailsFromManifest(Manifest manifest) {
		properties = new TreeMap<String, String>(new ManifestEntryComparator());
		properties.putAll(properties);
		
		Attributes attributes = manifest.getMainAttributes();
		for ( Object name : attributes.keySet() ) {
			properties.put(name.toString(), attributes.getValue(name.toString()));
		}
	}

	// Different writers
	// ** To a file
	public File writeToFile(File outputDir) throws IOException {
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}

		// Overwrites any existing file with the same name, which is the bundle's Id plus the .fed
		// extension.
		File outputWarFile = new File(outputDir, properties.get(ID_DEFAULT_PROPERTY) + FILE_EXTENSION);
		FileOutputStream fos = new FileOutputStream(outputWarFile);

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		Util.relay(bis, fos);

		fos.close();

		return outputWarFile;
	}

	public File writeToFile(String outputDirname) throws IOException {
		return writeToFile(new File(outputDirname));
	}

	// ** To a destination directory
	public File extractToDestinationDir(String destinationDirname) throws IOException {
		return extractToDestinationDir(new File(destinationDirname));
	}

	public File extractToDestinationDir(File destinationDir) throws IOException {
		return extractToDestinationDir(destinationDir, true);
	}

	// Writes the manifest and every file entry below destinationDir and returns the configs.xml
	// file. With preserveDirStructure each entry keeps its path, for example dest/abc/configs.xml
	// with the manifest at dest/abc/meta-inf/manifest.mf. Without it every file lands directly in
	// dest under its last name segment, so entries that share a base name overwrite each other.
	public File extractToDestinationDir(File destinationDir, boolean preserveDirStructure) throws IOException {

		if (!destinationDir.exists()) {
			destinationDir.mkdirs();
		}
		
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		JarInputStream jarIs = new JarInputStream(bis);
		Manifest manifest = jarIs.getManifest();
		if (manifest == null) {
			throw new IOException("No manifest file in bundle");
		}

		File manifestOutputFile = destinationDir;
		if (preserveDirStructure) {
			manifestOutputFile = new File(destinationDir, properties.get(ID_DEFAULT_PROPERTY));
		}
		manifestOutputFile = new File(manifestOutputFile, MANIFEST_DIR);
		manifestOutputFile = new File(manifestOutputFile, MANIFEST_FILE);
		checkWithinDir(destinationDir, manifestOutputFile);
		if (!manifestOutputFile.getParentFile().exists()) {
			manifestOutputFile.getParentFile().mkdirs();
		}
		
		// Written out separately because JarInputStream consumes the manifest and getNextJarEntry
		// does not return it as an entry.
		FileOutputStream manifestFos = new FileOutputStream(manifestOutputFile);
		manifest.write(manifestFos);
		manifestFos.close();

		while (true) {
			JarEntry entry = jarIs.getNextJarEntry();
			if (entry == null) {
				break;
			}

			if (entry.isDirectory()) {
				continue;
			}

			String filename = entry.getName();
			if (!preserveDirStructure) {
				File f = new File(entry.getName());
				filename = f.getName();
			}

			File outputFile = new File(destinationDir, filename);
			// Every target is checked against the destination, so an entry name such as "../x"
			// stops the extraction with IOException before anything is written.
			checkWithinDir(destinationDir, outputFile);
			if (!outputFile.getParentFile().exists()) {
				outputFile.getParentFile().mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(outputFile);
			Util.relay(jarIs, fos);
			fos.close();
		}
		bis.close();
		jarIs.close();

		return getConfigurationAssemblyFile(destinationDir, preserveDirStructure);
	}
	
	// Compares canonical paths, with a separator appended to the base so that a sibling such as
	// /out2 does not pass as a child of /out.
	private static void checkWithinDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Bundle entry '" + target + "' is outside of directory '" + baseDir + "'");
		}
	}

	// Rebuilds the bundled stores as an in-memory federated store. It reads configs.xml, loads
	// each component store's entry by its URL and connects a new FederatedEntityStore over stores
	// whose URLs carry the "test:inmemory:" prefix. A store with no entry gives null data, which
	// Properties rejects with NullPointerException, so every store URL needs an entry in the
	// bundle.
	public EntityStore extractToEntityStore() throws IOException, EntityStoreException {
		StoreManager sm = new StoreManager(getFileContents(CONFIGS));
		
		Map<String, byte[]> stores = new HashMap<String, byte[]>();
		Assembly assembly = sm.getActiveAssembly();
		for(Store store : assembly.componentStores) 
		{
			stores.put(store.id, getFileContents(store.getURL()));
		}

		Set<Store> inmemstores = new HashSet<Store>();
		for(Store s : assembly.componentStores)
		{
			String newURL = "test:inmemory:" + s.getExpandedConnectionCredentials().getProperty("url");
			Properties p = new Properties();
			p.put("data", stores.get(s.id));
			p.put("url", newURL);
			Store newStore = new Store(s.type, s.name, s.id, s.description, p);
			inmemstores.add(newStore);
		}
		Assembly inMemAssembly = new Assembly("INMEM","In memory fedstore", "", inmemstores);
		inMemAssembly.setStoreManager(sm);
		
		FederatedEntityStore es = new FederatedEntityStore();
		es.connect(inMemAssembly);
		return es;
	}

	// Scans the archive for the entry named exactly Id + "/" + filename and returns its bytes, or
	// null when none matches. For example, filename "configs.xml" with Id "abc" matches
	// "abc/configs.xml".
	public byte[] getFileContents(String filename) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		JarInputStream jarIs = new JarInputStream(bis);
		
		while (true) {
			JarEntry entry = jarIs.getNextJarEntry();
			if (entry == null) {
				break;
			}

			if (entry.isDirectory()) {
				continue;
			}

			if (entry.getName().equals(properties.get(ID_DEFAULT_PROPERTY) + "/" + filename)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Util.relay(jarIs, bos);
				bos.close();
				return bos.toByteArray();
			}
		}
		
		return null;
	}
	
	// Mirrors the layout choice of extractToDestinationDir, so the returned path matches where
	// configs.xml was written, and fails with IOException if the bundle did not contain it.
	private File getConfigurationAssemblyFile(File destinationDir, boolean preserveDirStructure) throws IOException {
		File configsFile = destinationDir;
		if (preserveDirStructure) {
			configsFile = new File(destinationDir, properties.get(ID_DEFAULT_PROPERTY));
		}
		configsFile = new File(configsFile, CONFIGS);
		if (!configsFile.exists()) {
			throw new IOException("The 'configs.xml' file does not exist in directory '" + configsFile.getParentFile());
		}
		
		return configsFile;
	}

	public StoreManager storeManager() throws IOException {
		return new StoreManager(getFileContents(CONFIGS));
	}
	
	@XmlTransient
	public String getName() {
		return properties.get(NAME_DEFAULT_PROPERTY);
	}

	@XmlTransient
	public String getDescription() {
		return properties.get(DESCRIPTION_DEFAULT_PROPERTY);
	}

	@XmlTransient
	public String getVersion() {
		return properties.get(VERSION_DEFAULT_PROPERTY);
	}

	@XmlTransient
	public String getVersionComment() {
		return properties.get(VERSIONCOMMENT_DEFAULT_PROPERTY);
	}

	@XmlTransient
	public String getId() {
		return properties.get(ID_DEFAULT_PROPERTY);
	}

	@XmlTransient
	public long getTimestamp() {
		// Parses the stored text; a missing or non-numeric Timestamp throws NumberFormatException.
		return new Long(properties.get(TIMESTAMP_DEFAULT_PROPERTY));
	}

	// Id and Timestamp are the properties the constructors generate; a new list is built on each
	// call.
	public static Collection<String> getReadOnlyProperties() {
		Collection<String> readOnly = new ArrayList<String>();
		readOnly.add(ID_DEFAULT_PROPERTY);
		readOnly.add(TIMESTAMP_DEFAULT_PROPERTY);
		return readOnly;
	}

	public static boolean isReadOnlyProperty(String name) {
		return getReadOnlyProperties().contains(name);
	}

	// Nulls become empty strings, so each of the four keys is always present; the constructors
	// copy this HashMap into their own ordered map.
	public static Map<String, String> getDefaultProperties(String name, String description, String version, String versionComment) {
		Map<String, String> properties = new HashMap<String, String>();

		properties.put(NAME_DEFAULT_PROPERTY, (name != null) ? name : "");
		properties.put(DESCRIPTION_DEFAULT_PROPERTY, (description != null) ? description : "");
		properties.put(VERSION_DEFAULT_PROPERTY, (version != null) ? version : "");
		properties.put(VERSIONCOMMENT_DEFAULT_PROPERTY, (versionComment != null) ? versionComment : "");

		return properties;
	}
	
	public static Map<String, String> getEmptyDefaultProperties() {
		Map<String, String> properties = new HashMap<String, String>();

		properties.put(NAME_DEFAULT_PROPERTY, ("") );
		properties.put(DESCRIPTION_DEFAULT_PROPERTY, ("") );
		properties.put(VERSION_DEFAULT_PROPERTY, ("") );
		properties.put(VERSIONCOMMENT_DEFAULT_PROPERTY, ("") );

		return properties;
	}

	public static Collection<String> getDefaultProperties() {
		Collection<String> properties = new ArrayList<String>();

		properties.add(NAME_DEFAULT_PROPERTY);
		properties.add(DESCRIPTION_DEFAULT_PROPERTY);
		properties.add(VERSION_DEFAULT_PROPERTY);
		properties.add(VERSIONCOMMENT_DEFAULT_PROPERTY);

		return properties;
	}
}
