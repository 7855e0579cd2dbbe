/*
 * Exposes administration of the key-property stores as JSON REST endpoints under /kpsadmin. These
 * read the embedded Cassandra client settings; start backup, restore, clear and passphrase-change
 * tasks and poll their status; and create or drop a store. Each store endpoint first resolves its
 * alias through the KPS model's alias map, and file names are resolved inside a backup directory
 * under the KPS conf directory. Long operations go to AdminAsync, which returns a TaskResult;
 * status 202 means the task was accepted, and that result becomes the response status and body.
 * Exceptions caught in the try blocks pass through handleException.
 */
package com.fenlefen.kps.rest;

import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.annotations.RouterApi;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.admin.AdminAsync;
import com.fenlefen.kps.admin.Schema;
import com.fenlefen.kps.admin.TaskResult;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.kps.json.NodeConfigS;
import com.fenlefen.kps.json.PassphraseS;
import com.fenlefen.kps.storeImpl.JDBCStore;
import com.fenlefen.kps.storeImpl.cassandra.CassandraStore;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Declared a JAX-RS singleton, so one instance serves every request; it has no fields, and all
 * state lives in KPS, CassandraStore and AdminAsync.
 */
@Path("/kpsadmin")
@ApiOperation("kps")
@Singleton
@RouterApi
@Description("KPS Administration API (FOR ACME INTERNAL USE ONLY).")
public class AdminService{

  /**
   * Returns the current Cassandra hosts and keyspace under a "client" key; the group and instance
   * ids are only echoed into the NodeConfigS and are not used to look anything up.
   */
  @Path("/config/{groupId}/{instanceId}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getConfig(@PathParam("groupId") String groupId,
      @PathParam("instanceId") String instanceId) {
    try {
      Trace.info("KPS: GET configuration for group: " + groupId + ", instanceId: " + instanceId);
      NodeConfigS ns = getInternal(groupId, instanceId);
      if (ns.config.size() > 0) {
        return Response.status(200).entity(ns).build();
      } else {
        // An empty config map is reported as 404; this call sits inside the try, so whatever it
        // raises reaches handleException.
        Service.webThrowServerError("Embedded Service (Cassandra) Configuration not found for group: " + groupId
            + ", instanceId: " + instanceId, 404);
        return null;
      }
    } catch (Exception ex) {
      return handleException(ex);
    }
  }

  /**
   * The Schema is opened only to read the store's passphrase test value for the backup task, and
   * the finally block closes it whether the task starts, is refused or an exception occurs.
   */
  @Path("/backup/{storeAlias}/{file}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response backup(@PathParam("storeAlias") String storeAlias,
      @PathParam("file") String file) {
    // Only need to do validation and security-related schema stuff in this
    // method - pass the work on to a backup task which will run in a
    // separate thread.

    // Get store and perform standard validation i.e. null store
    Schema schema = null;
    try {
      Trace.info("KPS: BACKUP for: " + storeAlias + ", to file: " + file);

      Store store = getStore(storeAlias);
      schema = new Schema(store);

      // Tell executor to start backup passing the store and passphrase
      File backupFile = getBackupFile(file);
      // Any status other than 202 from startBackup is turned into an error by checkResult,
      // carrying the task's own status and description.
      TaskResult result = AdminAsync.startBackup(store, backupFile, schema.getPassphraseTest());

      // Check for success or failure.
      checkResult(result, 202);

      Trace.info("KPS: BACKUP STARTED for: " + storeAlias + ", to file: " + file
          + ", result: " + result.getStatus() + ", :" + result.getDescription());

      return buildResultResponse(result);

    } catch (Exception ex) {
      return handleException(ex);
    } finally {
      if (schema != null) {
        schema.close();
      }
    }
  }

  /**
   * @deprecated Either use POST or pass in an empty passphrase parameter if
   *             attempting to restore an unencrypted backup
   **/
  @Deprecated
  @Path("/restore/{storeAlias}/{file}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response restore(@PathParam("storeAlias") String storeAlias,
      @PathParam("file") String file) {

    // The legacy GET form carries no passphrase, so it restores with an empty passphrase and
    // without re-encryption.
    return doRestore(storeAlias, file, "", Boolean.FALSE);
  }

  @Path("/restore/{storeAlias}")
  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  public Response restore(@PathParam("storeAlias") String storeAlias,
      @FormParam("file") String file,
      @FormParam("passphrase") String passphrase) {

    // Here the file name comes from the form body; getFile's canonical-path check still keeps it
    // inside the backup directory, and re-encryption is always requested on this route.
    return doRestore(storeAlias, file, passphrase, Boolean.TRUE);
  }

  @Path("/clear/{storeAlias}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response clear(@PathParam("storeAlias") String storeAlias) {
    try {
      Trace.info("KPS: CLEAR for: " + storeAlias);

      Store store = getStore(storeAlias);
      // SQL-mapped stores are refused with 403 before any clear task is started.
      if (store instanceof JDBCStore) {
        Service.webThrowServerError("KPS: Cannot clear SQL-mapped store: " + storeAlias, 403);
      }

      TaskResult result = AdminAsync.startClear(store);

      // Check for success or failure.
      checkResult(result, 202);

      Trace.info("KPS: CLEAR STARTED for: " + storeAlias + ", result: "
          + result.getStatus() + ", :" + result.getDescription());

      return buildResultResponse(result);

    } catch (Exception ex) {
      return handleException(ex);
    }
  }

  /**
   * @deprecated Use /clear/{storeAlias} instead.
   **/
  @Deprecated
  @Path("/clearcollection/{collectionName}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response clearCollection(@PathParam("collectionName") String collectionName) {
    // The collection name is ignored and the call is always answered with status 410.
    Service.webThrowServerError("KPS admin operation clearcollection is no longer allowed. " +
        "Please use /clear/{storeAlias}.", 410);
    return null;
  }

  /**
   * Polls the most recent asynchronous task, with no store argument. The three known results
   * (complete, pending, no task) are returned with their own status, and any other result is
   * raised as an error using its status and description.
   */
  @Path("/isDone")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response isDone() {
    Trace.info("KPS: Checking status of last operation: ");

    TaskResult result = AdminAsync.isDone();

    if (result.equals(AdminAsync.TASK_COMPLETE)) {
      Trace.info("Operation complete.");
    } else if (result.equals(AdminAsync.IS_DONE_PENDING)) {
      Trace.info("Operation in progress.");
    } else if (result.equals(AdminAsync.IS_DONE_NO_TASK)) {
      Trace.info("No operation in progress.");
    } else {
      Service.webThrowServerError(result.getDescription(), result.getStatus());
    }

    return buildResultResponse(result);
  }

  /**
   * Unlike the task-based operations, store.create() runs synchronously on the request thread, and
   * success replies 200 with the one-element array ["OK"].
   */
  @Path("/create/{storeAlias}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response create(@PathParam("storeAlias") String storeAlias) {
    try {
      Trace.info("KPS: CREATE for: " + storeAlias);
      Store store = getStore(storeAlias);
      store.create();
      return Response.status(200).entity(new Object[] { "OK" }).build();
    } catch (Exception ex) {
      return handleException(ex);
    }
  }

  /**
   * Like create, the drop runs synchronously; an unknown alias yields 404 from getStore.
   */
  @Path("/drop/{storeAlias}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response drop(@PathParam("storeAlias") String storeAlias) {
    try {
      Trace.info("KPS: DROP for: " + storeAlias);
      Store store = getStore(storeAlias);
      store.drop();
      return Response.status(200).entity(new Object[] { "OK" }).build();
    } catch (Exception ex) {
      return handleException(ex);
    }
  }

  /**
   * Starts a passphrase change only after the supplied old passphrase passes the store's
   * passphrase test, and a mismatch gives 403. The store lookup sits before the try, so an unknown
   * alias is reported by getStore directly rather than through handleException.
   */
  @Path("/passphrase/{storeAlias}/{file}")
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public Response passphrase(@PathParam("storeAlias") String storeAlias,
      @PathParam("file") String file,
      PassphraseS passphrase) {

    Store store = getStore(storeAlias);
    Trace.info("KPS: Changing passphrase for table with alias: " + storeAlias + " and id: " + store.getIdentity());
    Trace.info("This operation can take some time. It involves table backup, table clear and table restore.");
    Trace.info("Restoration involves data decryption and re-encryption.");

    Schema schema = null;
    try {
      schema = new Schema(store);
      if (schema.validatePassphraseTest(passphrase.oldpp)) {
        // Tell executor to start the passphrase change passing the backup file, old passphrase and store
        File backupFile = getBackupFile(file);
        // The task receives the backup file and the old passphrase; the finally block closes the
        // Schema as soon as this method leaves, independently of the queued task.
        TaskResult result = AdminAsync.startPassphraseChange(backupFile, passphrase.oldpp, store);

        // Check for success or failure.
        checkResult(result, 202);
        Trace.info("KPS: PASSPHRASE CHANGE TASK CREATED for: " + storeAlias + ", backup to file: " + backupFile);

        return buildResultResponse(result);

      } else {
        Service.webThrowServerError("The specified passphrase is invalid for the table: " + store.getIdentity()
            + ". Please enter the OLD passphrase for this table.", 403);
      }

    } catch (Exception ex) {
      return handleException(ex);
    } finally {
      if (schema != null) {
        schema.close();
      }
    }
    return null;
  }

  ////////////////////// PRIVATE AND INTERNAL METHODS

  private static NodeConfigS getInternal(String groupId, String instanceId) {
    // Builds a config with a single "client" entry whose map holds the hosts and keyspace read
    // from CassandraStore's current static state.
    NodeConfigS result = new NodeConfigS(groupId, instanceId);
    Map<String, Object> prop = new HashMap<String, Object>();
    prop.put("hosts", CassandraStore.getCurrentHosts());
    prop.put("keyspace", CassandraStore.getCurrentKeyspace());
    result.config.put("client", prop);
    return result;
  }

  /**
   * Inspects the exception being thrown and logs its cause to the error console.
   * <P>
   * If exception is a subclass of WebApplicationException it is re-thrown,
   * otherwise an "internal server error" is thrown
   * <P>
   * 
   * @param e
   *          the exception being thrown
   * @throws WebApplicationException
   */
  private static Response handleException(Exception e) throws WebApplicationException{
    // Only the cause is logged, so an exception without a cause is not logged here. A
    // WebApplicationException is rethrown unchanged so its status reaches the client.
    if (e != null && e.getCause() != null) {
      Trace.error(e.getCause());
    }
    if (e instanceof WebApplicationException) {
      throw (WebApplicationException) e;
    } else {
      Service.webThrowInternalServerError(e);
    }
    return null;
  }

  /**
   * Looks the alias up in the KPS model's alias map; an unknown alias gives 404 through
   * webThrowServerDebug.
   */
  private Store getStore(String storeAlias) {
    Store store = KPS.getInstance().getModel().getAliases().get(storeAlias);
    if (store != null)
      return store;
    Service.webThrowServerDebug("Store with id: " + storeAlias + " does not exist", 404);
    return null;
  }

  private File getBackupFile(String file) {
    return getFile("backup", file);
  }

  /**
   * Gets a file in the supplied directory, within the KPS server conf
   * directory
   * 
   * @param adir
   *          the directory name
   * @param afile
   *          the file name
   * @return the file
   */
  private File getFile(String adir, String afile) {
    // The conf directory comes from the model context under "confDir", and the subdirectory is
    // created on first use.
    File kpsConfDir = (File) KPS.getInstance().getModel().getContext().get().get("confDir");
    File dir = new File(kpsConfDir, adir);
    if (!dir.exists()) {
      dir.mkdir();
    }
    File target = new File(dir, afile);
    try {
      // Canonical paths resolve ".." and links, and the trailing separator stops a sibling such as
      // backup2 from passing the prefix test. Example: afile "../x" resolves to confDir/x, which
      // does not start with confDir/backup/, so it fails with 400; an IOException while resolving
      // is treated the same way.
      String base = dir.getCanonicalPath() + File.separator;
      if (!target.getCanonicalPath().startsWith(base)) {
        Service.webThrowServerError("Invalid file name: " + afile, 400);
      }
    } catch (IOException e) {
      Service.webThrowServerError("Invalid file name: " + afile, 400);
    }
    return target;
  }

  /**
   * Compares the task status with the code the caller expects, which is 202 for every caller here;
   * on a mismatch the task's own status and description become the error.
   */
  private void checkResult(TaskResult result, int code) {
    if (result.getStatus() != code) {
      Service.webThrowServerDebug(result.getDescription(), result.getStatus());
    }
  }

  /**
   * The response status mirrors the task status, so an accepted task answers 202 with the
   * TaskResult as the body.
   */
  private Response buildResultResponse(TaskResult result) {
    return Response.status(result.getStatus()).entity(result).build();
  }

  /**
   * Shared by both restore routes. It checks that the backup file exists, answering 404 if not,
   * before handing the file, store, passphrase and re-encrypt flag to the restore task.
   */
  private Response doRestore(String storeAlias, String file, String passphrase, Boolean reencrypt) {
    try {
      Trace.info("KPS: RESTORE for: " + storeAlias + ", from file: " + file);

      Store store = getStore(storeAlias);
      File backupFile = getBackupFile(file);
      if (backupFile.exists()) {
        TaskResult result = AdminAsync.startRestore(backupFile, store, passphrase, reencrypt);

        // Check for success or failure.
        checkResult(result, 202);
        Trace.info("KPS: RESTORE STARTED for: " + storeAlias + ", from file: " + file
            + ", result: " + result.getStatus() + ", :" + result.getDescription());

        return buildResultResponse(result);
      } else {
        Service.webThrowServerError("Backup file: " + file + ",  not found for table with alias: " + storeAlias, 404);
      }

    } catch (Exception ex) {
      return handleException(ex);
    }
    return null;
  }

}
