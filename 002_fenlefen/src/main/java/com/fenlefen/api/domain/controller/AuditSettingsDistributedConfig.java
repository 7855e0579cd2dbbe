package com.fenlefen.api.domain.controller;

import com.axway.defence.codecs.Base64;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.audit.AuditSettings;
import com.fenlefen.common.Config;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.dwe.Service;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.security.util.SecureString;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.locks.ReentrantLock;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * This is the controller class that allows the interaction with the Audit domain level configuration files:
 * auditSettings.json.
 *
 */
public class AuditSettingsDistributedConfig extends AbstractDomainController {
    
    /**
     * Shared zero-length array, used as the plaintext when there is no password and when
     * decryption returns null.
     */
    private static final byte[] EMPTY_BYTEARRAY = new byte[]{};
    
    private final PasswordCipher cipher;
    /**
     * The lock is static, so every instance in the process shares it and loads and saves are
     * serialised across instances. The other controllers use per-instance locks.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Creates a new instance of this class using the cipher configured in the local gateway.
     */
    public AuditSettingsDistributedConfig() {
        this(Service.getInstance().getPasswordCipher());
    }
    
    /**
     * Creates an instance of this class using the specified cipher.
     * 
     * @param cipher a PasswordCipher to encrypt/decrypt password data.
     */
    public AuditSettingsDistributedConfig(PasswordCipher cipher) {
        this.cipher = cipher;
    }
    
    /**
     * Loads and returns AuditSettings from disk. If the underlying file does not exist, a new (empty)configuration is returned.
     * This is done under lock.
     * 
     * @return an AuditSettings object with the value read from disk.
     */
    public AuditSettings loadSettings() {
        try {
            lock.lock();
            AuditSettings auditSettings = readAndDecryptPwd();
            return auditSettings != null ? auditSettings : new AuditSettings();
        } finally {
            lock.unlock();
        }
    }
    
    /* Reads settings and decrypts password attribute */
    private AuditSettings readAndDecryptPwd() {
        
        AuditSettings fromDisk = readAuditSettings();
        if (fromDisk == null) {
            return null;
        }
        // The stored password is Base64 text of the ciphertext. After decryption it is put back as
        // plain text, and try-with-resources closes the SecureString holding the decrypted bytes.
        try(SecureString secureString = new SecureString(decrypt(fromDisk.getPassword()))) {
            fromDisk.setPassword(secureString.getBytesAsString());
        } catch (GeneralSecurityException | IOException ex) {
            // Decoding and decryption failures are wrapped as unchecked, so loadSettings fails
            // instead of returning settings that still hold the encrypted value.
            throw new RuntimeException("Error decrypting password for audit upload server", ex);
        }
        return fromDisk;
    }
    
    /* loads AuditSettings without doing anything else. */
    private AuditSettings readAuditSettings() {
        return new JSONOnDisk<AuditSettings>().read(auditSettingsFile, AuditSettings.class);
    }
    
    /* Decrypts the provided string and returns the decrypted value */
    private byte[] decrypt(String password) throws GeneralSecurityException, IOException {
        byte[] decrypted = cipher.decrypt(Base64.decode(password)); 
        // A null result from the cipher becomes an empty password rather than null.
        return null == decrypted ? EMPTY_BYTEARRAY : decrypted;
    }
    
    /**
     * Persists the provided settings to disk. This is done under lock to 
     * ensure no two threads are updating the same file at a time.
     * This call encrypts the passwords before previously to persisting it to disk.
     * 
     * @param settings AuditSettings to persist in disk.
     * @throws WebApplicationException if this method is called on a non node manager instance.
     */
    public void saveSettings(AuditSettings settings) throws WebApplicationException {
        try {
            lock.lock();
            // The node manager check runs while the lock is held, and the finally block releases
            // the lock even when the forbidden error is thrown.
            if (!isLocalServiceNodeManager()) {
                throwForbiddenError("Save Settings can only be called on a Node Manager");
            }
            encryptPwdAndWrite(settings);
            if (Trace.isDebugEnabled()) {
                Trace.debug("Successfully stored auditSettings.json on '"
                        + getLocalService().getName() + "'");
            }
        } finally {
            lock.unlock();
        }
    }
    
    /* encrypts password data and persists it to disk */
    private void encryptPwdAndWrite(AuditSettings settings) {
        JSONOnDisk<AuditSettings> writer = new JSONOnDisk<>();
        
        // The password is replaced on the clone, not on the passed settings, so this step leaves
        // the argument unchanged.
        AuditSettings toSave = settings.clone();
        try {
            toSave.setPassword(
                    encrypt(settings.getPassword()));
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException("Error encrypting password for audit upload server", ex);
        }
        writer.write(toSave, auditSettingsFile);
    }
    
    /* encrypts the password */
    private String encrypt(String password) throws GeneralSecurityException {
        // Null and empty passwords are both encrypted as zero bytes, so the file always holds
        // encoded ciphertext. getBytes uses the platform default charset.
        byte[] toEncrypt = StringUtils.isEmpty(password) ? EMPTY_BYTEARRAY : password.getBytes();
        return Base64.encodeBytes(cipher.encrypt(toEncrypt));
    }

    /**
     * Propagates new settings to remote node-managers. 
     * @param settings the settings to propagate to remote nodemanagers
     * @param receivedHeaders headers received from the API call that triggered this call.
     * @throws WebApplicationException if this method is called on a non admin node manager instance.
     */
    public void propagateAuditSettings(AuditSettings settings, HttpHeaders receivedHeaders) throws WebApplicationException {
        // Unlike the other propagate methods, nothing is saved locally here. Only the remote node
        // managers receive the settings, exactly as they were passed in.
        if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
            throwForbiddenError("Propagate Audit Settings can only be called on Admin Node Manager");
        }
    
        ApiData<AuditSettings> auditSettingsData = new ApiData<>(settings);
        for (com.fenlefen.api.topology.model.Service nodemanager : getRemoteNodeManagers()) {
            Response response = RouterService.getInstance().processServicePut(nodemanager.getId(),
                                                                          Constants.DOMAINAUDIT_SETTINGS_API,
                                                                          "propagate=false",
                                                                          auditSettingsData,
                                                                          ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            // A non-200 reply is logged with the response, and the remaining node managers are
            // still contacted.
            if (response.getStatus() != 200) {
                Trace.error("Error storing auditSettings.json on '" + nodemanager.getName() + "'");
                Trace.error(response.toString());
            } else {
                if (Trace.isDebugEnabled()) {
                    Trace.debug("Successfully stored auditSettings.json on '" + nodemanager.getName() + "'");
                }
            }
        }
    }

    private void throwForbiddenError(String message) {
        throw new WebApplicationException(
                Response
                        .status(Response.Status.FORBIDDEN)
                        .entity(new ApiResponse(new ServerError(message)))
                        .type(MediaType.APPLICATION_JSON)
                                .build());
    }

    /**
     * Resolved once for each instance from the system configuration directory.
     */
    private File auditSettingsFile = new File(Config.getSystemConf(), "auditSettings.json");
}
