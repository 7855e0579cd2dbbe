/*
 * Exposes KPS administration over REST under /kpsadmin: reading a node's embedded-store
 * configuration, and backing up, restoring, clearing, creating, dropping, re-keying and migrating
 * stores. Endpoints find stores by alias in the KPS model through getStore, and they turn path
 * file names into files under a subdirectory of the model's confDir through getFile, which rejects
 * names that resolve outside that directory. Errors go through handleException to Service's
 * web-error helpers. The code treats those helpers as throwing, so the trailing null returns are
 * not meant to be reached.
 */
package com.fenlefen.kps.rest;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.admin.Admin;
import com.fenlefen.kps.admin.Schema;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.kps.json.NodeConfigS;
import com.fenlefen.kps.json.PassphraseS;
import com.fenlefen.kps.storeImpl.JDBCStore;
import com.fenlefen.kps.storeImpl.cassandra.config.CassandraConfig;
import com.fenlefen.kps.storeImpl.cassandra.config.ClientConfig;
import com.fenlefen.kps.storeImpl.cassandra.config.ConfigFailure;
import com.fenlefen.kps.storeImpl.cassandra.config.JmxConfig;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * With Jersey's Singleton, one instance serves all requests; the class holds no instance fields,
 * and each method reads shared state from KPS.getInstance().
 */
@Path("/kpsadmin")
@ApiOperation("kps")
@Singleton
public class AdminService {


    @GET
    @Path("/config/{groupId}/{instanceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig(@PathParam("groupId") String groupId, @PathParam("instanceId") String instanceId)
    {
        try 
        {
            Trace.info("KPS: GET configuration for group: " + groupId + ", instanceId: " + instanceId);
            NodeConfigS nodeConfig = getInternal(groupId, instanceId);
            // Succeeds with 200 when at least one of the jmx, cassandra or client sections was
            // found; an empty config map is reported as 404.
            if (nodeConfig.config.size() > 0) 
            {
                return Response.status(200).entity(nodeConfig).build();
            } 
            else 
            {
                Service.webThrowServerError("Embedded Service (Cassandra) Configuration not found for group: "  + groupId + ", instanceId: " + instanceId, 404);
            }

        }//end try  
        catch (Exception e)
        {
            return handleException(e);
        }

        return null;
    }

    @GET
    @Path("/backup/{storeAlias}/{file}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response backup(@PathParam("storeAlias") String storeAlias, @PathParam("file") String file)
    {
        try 
        {
            Trace.info("KPS: BACKUP for: " + storeAlias + ", to file: " + file);
            // The store is looked up before the file, so an unknown alias is reported before
            // getFile creates the backup directory.
            Store store = getStore(storeAlias);

            File backupFile = getBackupFile(file);

            Admin.backup(store, backupFile);
            return Response.status(200).entity(new Object[] {"OK"}).build();

        }//end try  
        catch (Exception e)
        {
            return handleException(e);
        }
    }//end backup


    @GET
    @Path("/restore/{storeAlias}/{file}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restore(@PathParam("storeAlias") String storeAlias, @PathParam("file") String file)
    {
        try 
        {
            Trace.info("KPS: RESTORE for: " + storeAlias + ", from file: " + file);

            Store store = getStore(storeAlias);

            File backupFile = getBackupFile(file);
            // Restores only from an existing file; a missing name is reported as 404 with the
            // alias in the message.
            if(backupFile.exists()) {
                Admin.restore(backupFile, store);
                return Response.status(200).entity(new Object[] {"OK"}).build();
            } else {
                Service.webThrowServerError("Backup file: " + file + ",  not found for table with alias: " + storeAlias, 404);
            }
            return null;

        }//end try  
        catch (Exception e)
        {
            return handleException(e);
        }
    }


    @GET
    @Path("/clear/{storeAlias}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response clear(@PathParam("storeAlias") String storeAlias)
    {
        try 
        {
            Trace.info("KPS: CLEAR for: " + storeAlias);
            Store store = getStore(storeAlias);
            // SQL-mapped stores are refused with 403; only stores of other kinds reach
            // Admin.clear.
            if(store instanceof JDBCStore) {
                Service.webThrowServerError("KPS: Cannot clear SQL-mapped store: " + storeAlias, 403);
            } else {
                Admin.clear(store);
            }
            return Response.status(200).entity(new Object[] {"OK"}).build();

        }//end try  
        catch (Exception e)
        {
            return handleException(e);
        }
    }


    /**
     * This function is to clear the datastores (not JDBC) that are from the same collection.
     * 
     */
    @GET
    @Path("/clearcollection/{collectionName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearCollection(@PathParam("collectionName") String collectionName)
    {
        try 
        {
            Trace.info("KPS: CLEAR collection: " + collectionName);    

            Map<String, Store> stores = KPS.getInstance().getModel().getStores();

            // Matches each store by its config's package entry. Matching JDBC stores are only
            // logged and skipped, so, unlike clear, they do not fail the request.
            for (Store store : stores.values()){
                //Look into whether this store is part of the collection
                if (store.getConfig().get("package").equals(collectionName)) {
                    if(store instanceof JDBCStore) {
                        Trace.info("KPS: Cannot clear SQL-mapped store: " + store
                                .getIdentity()); 
                    } else {
                        Trace.info("KPS: Clearing store: " + store.getIdentity());
                        Admin.clear(store);
                    }
                }
            }

            // Returns OK even when no store belonged to the named collection.
            return Response.status(200).entity(new Object[] {"OK"}).build();
        }//end try  
        catch (Exception e)
        {
            return handleException(e);
        }
    }


    @GET
    @Path("/create/{storeAlias}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@PathParam("storeAlias") String storeAlias)
    {
        try 
        {
            Trace.info("KPS: CREATE for: " + storeAlias);
            Store store = getStore(storeAlias);
            // Acts on the resolved store directly, with no check on the store kind.
            store.create();
            return Response.status(200).entity(new Object[] {"OK"}).build();

        }//end try  
        catch (Exception e)
        {
            return handleException(e);
        }
    }//end create


    @GET
    @Path("/drop/{storeAlias}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response drop(@PathParam("storeAlias") String storeAlias)
    {
        try 
        {
            Trace.info("KPS: DROP for: " + storeAlias);
            Store store = getStore(storeAlias);
            // As with create, the store is dropped whatever its kind.
            store.drop();
            return Response.status(200).entity(new Object[] {"OK"}).build();

        }//end try  
        catch (Exception e)
        {
            return handleException(e);
        }
    }//end drop


    /**
     * This method is called when a new passphrase is set for a table.
     * It will take back up of the current table. Clear all records and then add records with new passphrase.
     * 
     * @param storeAlias
     *          The alias of store for which passphrase is being changed.
     * @param file
     *          The backup file name.
     * @param passphrase
     *          Holds the OLD passphrase that is being replaced.
     */
    @PUT
    @Path("/passphrase/{storeAlias}/{file}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response passphrase(
            @PathParam(value="storeAlias") String storeAlias,
            @PathParam("file") String file,
            PassphraseS passphrase)  {

        // Runs before the try, so an unknown alias is reported by getStore itself and never
        // reaches handleException or the finally block.
        Store store = getStore(storeAlias);
        Trace.info("KPS: Changing passphrase for table with alias: " + storeAlias + " and id: " + store.getIdentity());

        Schema schema = null;
        try {
            schema = new Schema(store);
            // The old passphrase must pass the schema's stored test value before any data is
            // touched; otherwise the request is answered with 403 and the table is left as it was.
            if(schema.validatePassphraseTest(passphrase.oldpp)) {
                //It is essential that the "oldpp" is correct.
                //Now back up the current data.
                File backupFile = getBackupFile(file);
                // The backup comes before the clear so the records survive it. If a later step
                // throws, the backup file stays on disk and setAdminMode(false), the last step, is
                // not reached.
                Admin.backup(store, backupFile);
                //Now clear the current data
                Admin.clear(store);
                // Now re-add the old encrypted data using new key
                Admin.passphraseChange(backupFile, passphrase.oldpp, store);
                // Now update the passphrase test value.
                schema.reEncryptPassphraseTest();
                // Now take the store out of admin mode.
                store.setAdminMode(false);
                return Response.status(200).entity(new Object[] {"OK"}).build();
            } else {
                Service.webThrowServerError("The specified passphrase is invalid for the table: " + store.getIdentity() + ". Please enter the OLD passphrase for this table.", 403);
            }

        } catch(Exception ex) {
            return handleException(ex);
        }  finally {
            // Closes the schema on the success, invalid-passphrase and error paths alike, once it
            // has been constructed.
            if (schema != null) schema.close();
        }

        //We never reach this statement.
        return null;
    }

    @GET	
    @Path("/migrate/{srcStoreAlias}/{scriptFile}/{destStoreAlias}")
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Backs up source table, runs a provided migration script and inserts the migrated records into the destination store.  
     * 
     * @param srcStoreAlias
     * 			The alias of the source store for the migration
     * @param scriptFile
     * 			The migration script java class
     * @param destStoreAlias
     * 			The alias of the destination store for the migration
     * @return
     */
    public Response migrate(
            @PathParam(value="srcStoreAlias") String srcStoreAlias,
            @PathParam(value="scriptFile") String scriptFile,
            @PathParam(value="destStoreAlias") String destStoreAlias) { 

        try {
            Trace.info("KPS: MIGRATE for: " + srcStoreAlias);
            // Both stores are resolved before the script file, so a bad alias fails before getFile
            // creates the migrate directory.
            Store src = getStore(srcStoreAlias);
            Store dest = getStore(destStoreAlias);

            File file = getMigrateFile(scriptFile);

            Admin.migrate(src, file, dest);

            // Success answers 200 with no body, whereas the other endpoints return the array
            // ["OK"].
            return Response.status(200).build();

        }//end try  
        catch (Exception e)
        {
            return handleException(e);
        }

    }//end migrate


    /**
     * Collects up to three optional sections into result.config under the keys jmx, cassandra and
     * client. Each is added only when its source exists, so an empty map means nothing was found.
     * ConfigFailure from loading propagates to the caller, which maps it through handleException.
     */
    private static NodeConfigS getInternal(String groupId, String instanceId)
            throws ConfigFailure
            {
        File cassandraDir = new File(getKpsConfDir(groupId, instanceId), "cassandra");
        NodeConfigS result = new NodeConfigS(groupId, instanceId);

        if(JmxConfig.isEnabled()) {
            result.config.put("jmx", JmxConfig.get());
        } else {
            Trace.info("No JMX config defined.");
        }

        CassandraConfig config = new CassandraConfig(cassandraDir);
        if(config.configExists())
        {
            config.load();
            result.config.put("cassandra", config.get());
        } else {
            Trace.info("No Cassandra config defined.");
        }

        // The client settings are read from client.yaml inside the same cassandra directory that
        // CassandraConfig is given.
        ClientConfig client = new ClientConfig(new File(cassandraDir, "client.yaml"));
        if(client.configExists())
        {
            client.load();
            result.config.put("client", client.get());
        } else {
            Trace.info("No client config defined.");
        }
        return result;
            }


    private static File getKpsConfDir(String groupId, String instanceId)
    {
        File confDir = getConfDir(groupId, instanceId);
        return new File(confDir, "kps");
    }

    /**
     * Builds the path from request values: group g1 and instance i1 give <groups dir>/g1/i1/conf,
     * and getKpsConfDir appends kps, with cassandra below that.
     */
    private static File getConfDir(String groupId, String instanceId)
    {
        File groupsDir = ApiUtil.getGroupsDir();
        File groupDir = new File(groupsDir, groupId);
        File instanceDir = new File(groupDir, instanceId);
        File confDir = new File(instanceDir, "conf");
        return confDir;
    }

    /**
     * Utility function to log exception and return appropriate response.
     * @param e
     * 		The exception
     * @return
     * 		The error response for the exception
     * @throws WebApplicationException
     */
    private static Response handleException(Exception e) throws WebApplicationException
    {            
        // WebApplicationExceptions already carry a status and are rethrown unchanged. A
        // ConfigFailure supplies its own message and status. Any other exception becomes an
        // internal server error.
        if(e instanceof WebApplicationException)
        {
            throw (WebApplicationException)e;
        }
        else if(e instanceof ConfigFailure)
        {
            ConfigFailure cf = (ConfigFailure)e;
            Service.webThrowServerError(cf.getMessage(), cf.getStatus());
        }
        else
        {
            Service.webThrowInternalServerError(e);
        }
        return null;
    }

    /**
     * Store aliases come from the model's alias map; an unknown alias is reported as 404 through
     * webThrowServerDebug.
     */
    private Store getStore(String storeAlias) {
        Map<String, ?> aliases = KPS.getInstance().getModel().getAliases();

        Store store = (Store) aliases.get(storeAlias);
        if(store != null) {
            return store;
        } else {
            Service.webThrowServerDebug("Store with id: " + storeAlias + " does not exist", 404);
        }

        //We never reach this statement.
        return null;
    }


    private File getBackupFile(String file) {
        return getFile("backup", file);
    }

    private File getMigrateFile(String file) {
        return getFile("migrate", file);
    }

    private File getFile(String dirName, String fileName) {
        File kpsConfDir = (File)KPS.getInstance().getModel().getContext().get().get("confDir");

        File dir = new File(kpsConfDir, dirName);
        // mkdir creates only the last level, so this relies on confDir already existing.
        if(!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, fileName);
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve "..", so the file must lie strictly inside the directory.
            // With dir /c/kps/backup, the name ../x becomes /c/kps/x, which lacks the prefix
            // /c/kps/backup/ and is rejected with 400. The added separator also rejects a sibling
            // such as backup2 and a name that resolves to the directory itself.
            if(!filePath.startsWith(dirPath + File.separator)) {
                Service.webThrowServerError("Invalid file name: " + fileName, 400);
            }
        } catch(IOException e) {
            // A failure to canonicalise either path is reported as an internal server error.
            Service.webThrowInternalServerError(e);
        }
        return file;
    }

}
