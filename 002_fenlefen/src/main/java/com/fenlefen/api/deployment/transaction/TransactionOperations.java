package com.fenlefen.api.deployment.transaction;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.common.Config;
import com.fenlefen.dwe.FileContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.Multipart;
import com.fenlefen.security.util.CryptoUtils;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

/**
 *
 * Operations on transactions stored on disk: a transaction directory holds a single manifest
 * and the files added to the transaction.
 */
public class TransactionOperations {

	/**
	 * Create a new transaction directory by creating a manifest.json file
	 * @return the transaction ID, a UUID
	 * @throws IOException 
	 */
	public static String createTransaction(String username) throws IOException {
		// create a directory with a unique name
		String uuid = UUID.randomUUID().toString();
		Path tempTransaction = transactionDirectory(uuid);
		Files.createDirectory(tempTransaction);

		// create a manifest
		TransactionManifest manifest = new TransactionManifest(uuid, username);

		ManifestOperations.writeManifest(manifest, transactionDirectory(manifest.id));

		// return the directory name
		return uuid;
	}
	
	public static void markCommitted(String transactionID) throws IOException {
		synchronized (ManifestOperations.manifestLock) {
			TransactionManifest manifest = ManifestOperations.readManifest(transactionDirectory(transactionID));
			Path tempTransaction = transactionDirectory(transactionID);
			Path committedTransaction = committedTransactionDirectory(transactionID);
		
			// rename the directory to committed
			Files.move(tempTransaction, committedTransaction, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			
			// update the manifest
			manifest.commit();
			ManifestOperations.writeManifest(manifest, committedTransaction);
		}
	}

	static void removeTransaction(Path tempTransaction) throws IOException {
		Files.walkFileTree(tempTransaction, new HashSet<FileVisitOption>(), 1, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
					throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}
		});

		// delete the now empty transaction directory
		Files.delete(tempTransaction);
	}

	/**
	 * Used by the node manager when the node manager receives a transaction to be applied. We keep the transaction associated with its UUID however we don't
	 * process the transaction
	 *  
	 * @param manifest
	 * @return
	 * @throws IOException
	 */
	public static String writeTransaction(InputStream manifest, Map<String, InputStream> files) throws IOException {
		// create a temporary directory for the upload
		Path tempFileDirectory = Files.createTempDirectory(Paths.get(Config.getUserConf().toString(), "tmp"), "upload-");

		// read the manifest
		TransactionManifest m = ManifestOperations.readManifest(new InputStreamReader(manifest));

		// write the manifest
		ManifestOperations.writeManifest(m, tempFileDirectory);

		// add the files
		for (String file : files.keySet()) {
			Path target = resolveInDirectory(tempFileDirectory, file);
			// put the contents of the stream in a tempfile, then do an atomic move to "id"
			Path tempFile = Files.createTempFile(tempFileDirectory, "upload-", null);
			try (OutputStream tempOut = Files.newOutputStream(tempFile, StandardOpenOption.CREATE)) {
				Util.relay(files.get(file), tempOut);
			}
			Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
		}

		// set the transaction dir to committed
		Path committedDirectory = committedTransactionDirectory(m.id);

		Files.move(tempFileDirectory, committedDirectory, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		
		return m.id;
	}
	
	/**
	 * Called to write a file upload to a transaction
	 * 
	 * @param transactionId the transaction
	 * @param file the content of the file
	 * @param fileName the original name of the file
	 * @param mediaType the mimetype of the file
	 * @return the ID of the file, a hash of the file's content
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static String addFile(String transactionId, InputStream file, String fileName, MediaType mediaType) throws IOException, NoSuchAlgorithmException {
		// locate the transaction directory
		Path transactionDir = transactionDirectory(transactionId);

		Path tempFile = Files.createTempFile(transactionDir, "upload-", null);
		MessageDigest checksum = MessageDigest.getInstance("SHA1");

		// read the file, generating a checksum on the way
		try (OutputStream tempOut = Files.newOutputStream(tempFile, StandardOpenOption.CREATE)) {
			Util.relay(file, tempOut, checksum);
		}

		String id = CryptoUtils.toHex(checksum.digest());
		Files.move(tempFile, tempFile.resolveSibling(id), StandardCopyOption.REPLACE_EXISTING);

		synchronized (ManifestOperations.manifestLock) {
			// read the manifest
			TransactionManifest manifest = ManifestOperations.readManifest(transactionDirectory(transactionId));

			// add the file
			manifest.addFile(id, fileName, mediaType.toString());

			// update the manifest
			ManifestOperations.writeManifest(manifest, transactionDirectory(manifest.id));
		}

		return id;
	}

	/**
	 * Adds a tag to the manifest of a transaction
	 *
	 * @param transactionId
	 * @param name
	 * @param value
	 * @throws IOException
	 */
	public static void addTag(String transactionId, String name, String value) throws IOException {
		synchronized (ManifestOperations.manifestLock) {
			// read the manifest
			TransactionManifest manifest = ManifestOperations.readManifest(transactionDirectory(transactionId));

			// add the tag
			manifest.addTag(name, value);

			// update the manifest
			ManifestOperations.writeManifest(manifest, transactionDirectory(manifest.id));
		}
	}

	public static void executeTransaction(String transactionId, Topology topology, MultivaluedMap<String,String> requestHeaders) throws IOException {

		TransactionManifest manifest = ManifestOperations.readManifest(committedTransactionDirectory(transactionId));
		Multipart transaction = transactionAsMultipart(manifest);

		RouterService router = RouterService.getInstance();

		final String api = "api/deployment/accept";
		// push to other node managers if applicable
		Collection<Service> nms = getDestinationNodeManagers(manifest, topology);

		for (Service nodeManager : nms) {
			Trace.error(String.format("Push transaction %s to %s",transactionId, nodeManager.getId()));

			MultivaluedMap<String,String> headers = new MultivaluedStringMap();

			Response response = router.processServicePost(nodeManager.getId(), api, null, transaction, headers);

			if (response.getStatus() != Response.Status.OK.getStatusCode()) {
				String errorMessage = "Failed to upload configuration to remote Node Manager '" + nodeManager.getName() + "' '" + nodeManager.getId() + "'. "
						+ "Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus();
				ApiUtil.throwWebApplicationException(response, errorMessage + ". Remote Node Manager error details: ");
			}
		}

		acceptTransaction(transactionId, topology);
	}
	
	public static void acceptTransaction(String transactionId, Topology topology) throws IOException {
		TransactionManifest manifest = ManifestOperations.readManifest(committedTransactionDirectory(transactionId));
		WafOperations.installUpdate(manifest);

		RouterService router = RouterService.getInstance();

		final String api = "api/configuration/waf-update";
		// apply to all the servers listed as destinations
		// determine if the service is contained on this machine
		String localHostId = topology.getService(com.fenlefen.dwe.Service.getInstance().getID()).getHostID();
		Collection<Service> instances = getDestinationServices(manifest, topology);
		for (Service instance : instances) {
			// only apply on this Node Manager for now. Other instances will have their Node Manager forward
			if (localHostId.equals(instance.getHostID())) {
				Trace.error(String.format("Applying transaction %s to instance %s",transactionId, instance.getId()));

				MultivaluedMap<String,String> headers = new MultivaluedStringMap();
				Map<String,String> queryParams = new HashMap<>();
				Response response = router.processServicePut(instance.getId(), api, null, new ApiData(queryParams), headers);

				if (response.getStatus() != Response.Status.OK.getStatusCode()) {
					WafOperations.rollbackUpdate();

					String errorMessage = "Failed to upload configuration to remote instance '" + instance.getName() + "' '" + instance.getId() + "'. "
							+ "Please ensure instance is running. Remote instance returned HTTP status: " + response.getStatus();
					ApiUtil.throwWebApplicationException(response, errorMessage + ". Remote Node Manager error details: ");
				}
			}
		}

		removeTransaction(committedTransactionDirectory(transactionId));
	}

	private static Path resolveInDirectory(Path directory, String fileName) throws IOException {
		Path base = directory.normalize();
		Path target = base.resolve(fileName).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IOException("Invalid file name in transaction: " + fileName);
		}
		return target;
	}

	public static Path transactionFile(String transactionID, String fileID) {
		return committedTransactionDirectory(transactionID).resolve(fileID);
	}

	/**
	 * As the transaction ID is user provided, check it's a valid UUID so it can't be used for path traversal
	 * @param transactionId in UUID format
	 * @throws IllegalArgumentException if the ID is not a valid UUID
	 */
	private static String checkTransactionId(String transactionId) {
		String uuid = UUID.fromString(transactionId).toString();

		return uuid;
	}

	static Path transactionDirectory(String transactionID) {
		return Paths.get(Config.getUserConf().toString(), "tmp", checkTransactionId(transactionID) + ".deployment");
	}

	private static Path committedTransactionDirectory(String transactionID) {
		return Paths.get(Config.getUserConf().toString(), "tmp", checkTransactionId(transactionID) + "-committed.deployment");
	}

	private static File committedManifestToFile(TransactionManifest transaction) {
		return committedTransactionDirectory(transaction.id).resolve("manifest.json").toFile();
	}

	private static File committedTransactionFileToFile(TransactionManifest transaction, TransactionFile transactionFile) {
		return committedTransactionDirectory(transaction.id).resolve(transactionFile.id).toFile();
	}

	private static Set<Service> getDestinationNodeManagers(TransactionManifest manifest, Topology topology) {
		String localHostID = topology.getService(com.fenlefen.dwe.Service.getInstance().getID()).getHostID();

		Set<String> hostIDs = new HashSet<>();
		Set<Service> services = getDestinationServices(manifest, topology);
		for (Service service : services) {
			String hostID = service.getHostID();
			if (!localHostID.equals(hostID)) {
				hostIDs.add(hostID);
			}
		}
		Set<Service> nodeManagers = new HashSet<>();
		for (Service nodeManager : topology.getServices(Topology.ServiceType.nodemanager)) {
			String hostID = nodeManager.getHostID();
			if (hostIDs.contains(hostID)) {
				nodeManagers.add(nodeManager);
				Trace.error("adding nm " + nodeManager.getId());
			}
		}
		return nodeManagers;
	}

	private static Set<Service> getDestinationServices(TransactionManifest manifest, Topology topology) {
		Set<Service> instances = new HashSet<>();
		for (TransactionTag tag : manifest.tags) {
			if (tag.name.equals("destination")) {
				String[] parts = tag.value.split("/");
				if (parts.length < 4) {
					ApiError error = new ValidationError("Invalid destination : "+tag.value);
					Trace.error(error.getMessage());
					throw new WebApplicationException(
							Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build()
					);
				}
				String groupID = parts[1];
				String serviceID = parts[3];

				// validate the group and instance IDs, reject the whole transaction if they're not valid
				checkGroupIDValid(topology, groupID);

				checkServiceIDValid(topology, serviceID);

				Service instance = topology.getService(serviceID);
				instances.add(instance);
			}
		}
		return instances;
	}

	private static Multipart transactionAsMultipart(TransactionManifest transaction) throws IOException {
		ContentType mpContentType = new ContentType(ContentType.Authority.MIME, "multipart/form-data");
		mpContentType.put("boundary", UUID.randomUUID().toString());
		Multipart multipart = new Multipart(mpContentType);

		// add manifest
		HeaderSet manifestHeaders = new HeaderSet();
		manifestHeaders.addHeader("Content-Disposition", "form-data; name=\"manifest\"; filename=\"manifest.json\"");
		manifestHeaders.addHeader("Content-Type", "application/json");

		Body manifest = Body.create(manifestHeaders, null, new FileContentSource(committedManifestToFile(transaction)));
		multipart.addPart(manifest);


		// add files
		for (TransactionFile file : transaction.files.values()) {
			HeaderSet fileHeaders = new HeaderSet();
			fileHeaders.addHeader("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", file.id));
			fileHeaders.addHeader("Content-Type", file.contentType);

			Body fileBody = Body.create(fileHeaders, null, new FileContentSource(committedTransactionFileToFile(transaction, file)));
			multipart.addPart(fileBody);
		}

		return multipart;
	}

	private static void checkGroupIDValid(Topology topology, String groupID) {
		if (topology.getGroup(groupID) == null) {
			ApiError error = new ValidationError("Invalid group ID : "+groupID);
			Trace.error(error.getMessage());

			// We throw exception to reject the whole transaction if the group ID is not valid
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build()
			);
		}
	}

	private static void checkServiceIDValid(Topology topology, String serviceID) {
		if (topology.getService(serviceID) == null) {
			ApiError error = new ValidationError("Invalid service ID : "+serviceID);
			Trace.error(error.getMessage());

			// We throw exception to reject the whole transaction if the service ID is not valid
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build()
			);
		}
	}
}
