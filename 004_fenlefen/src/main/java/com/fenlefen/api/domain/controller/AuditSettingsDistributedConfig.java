/*
 * Reads and writes the audit upload server settings in auditSettings.json. The password is kept
 * encrypted with a PasswordCipher and Base64-encoded on disk, while callers see plaintext.
 * loadSettings and saveSettings run under one lock shared by every instance, and saving is limited
 * to node managers. The caller's settings object is cloned, so encryption never changes it.
 * propagateAuditSettings, limited to admin node managers, only forwards the given settings to each
 * remote node manager and does not write the local file.
 */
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

public class AuditSettingsDistributedConfig extends AbstractDomainController {

    private static final String EMPTY_PASSWORD = "";
    private static final byte[] EMPTY_BYTEARRAY = new byte[0];

    /**
     * Used in both directions, so the same cipher must decrypt what it encrypted.
     */
    private final PasswordCipher cipher;
    /**
     * Static, so every instance in the process serialises its loads and saves against the others.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    
    public AuditSettingsDistributedConfig() {
        // Takes the cipher from the running service; the other constructor lets a cipher be passed
        // in directly.
        this(Service.getInstance().getPasswordCipher());
    }

    public AuditSettingsDistributedConfig(PasswordCipher cipher) {
        this.cipher = cipher;
    }
    
    private File auditSettingsFile = new File(Config.getSystemConf(), "auditSettings.json");

    public AuditSettings loadSettings() {
        try {
            lock.lock();
            AuditSettings auditSettings = readAndDecryptPwd();
            // A null from readAndDecryptPwd, meaning nothing was read, becomes default
            // AuditSettings.
            return (auditSettings != null) ? auditSettings : new AuditSettings();
        } finally {
            lock.unlock();
        }
    }
    
    private AuditSettings readAndDecryptPwd() {
        // JSONOnDisk is used as a raw type here, hence the cast to AuditSettings.
        AuditSettings fromDisk = (AuditSettings) new JSONOnDisk().read(auditSettingsFile, AuditSettings.class);
        if (fromDisk == null) {
            return null;
        }
        try {
            // Replaces the stored Base64 ciphertext with plaintext on the object just read; a
            // decode or cipher failure becomes a RuntimeException.
            fromDisk.setPassword(decrypt(fromDisk.getPassword()));
        } catch (GeneralSecurityException | IOException ex) {
            throw new RuntimeException("Error decrypting password for audit upload server", ex);
        }
        return fromDisk;
    }
    
    private String decrypt(String password) throws GeneralSecurityException, IOException {
        byte[] decrypted = (cipher.decrypt(Base64.decode(password)));
        // A null cipher result maps to EMPTY_PASSWORD; new String uses the platform default
        // charset, as getBytes does in encrypt.
        return  null == decrypted ? EMPTY_PASSWORD : new String(decrypted);
    }

    public void saveSettings(AuditSettings settings) throws WebApplicationException {
        try {
            lock.lock();
            // Checked inside the lock; the 403 thrown here still passes through finally, so the
            // lock is released.
            if (!isLocalServiceNodeManager()) {
                throwForbiddenError("Save Settings can only be called on a Node Manager");
            }
            encryptPwdAndWrite(settings);            
            if (Trace.isDebugEnabled()) {
                Trace.debug("Successfully stored auditSettings.json on '" + getLocalService().getName() + "'");
            }
        }finally {
            lock.unlock();
        }
    }
    
    private void encryptPwdAndWrite(AuditSettings settings){
        JSONOnDisk<AuditSettings> writer = new JSONOnDisk<>();
        // The clone keeps the caller's plaintext password intact; only toSave carries ciphertext.
        AuditSettings toSave = settings.clone();
        try {
            toSave.setPassword(encrypt(settings.getPassword()));
        } catch (GeneralSecurityException ex) {            
            throw new RuntimeException("Error encrypting password for audit upload server", ex);
        }
        writer.write(toSave, auditSettingsFile);
    }
    
    private String encrypt(String password) throws GeneralSecurityException {
        // A null or empty password is encrypted as a zero-length array, so it still goes through
        // the cipher instead of being skipped.
        byte[] toEncrypt = StringUtils.isEmpty(password) ? EMPTY_BYTEARRAY : password.getBytes();
        return Base64.encodeBytes(cipher.encrypt(toEncrypt));
    }

 
    public void propagateAuditSettings(AuditSettings settings, HttpHeaders receivedHeaders) throws WebApplicationException {
        if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
            throwForbiddenError("Propagate Audit Settings can only be called on Admin Node Manager");
        }
        // The settings are forwarded as given, password included, with no encryption done in this
        // method.
        ApiData<AuditSettings> auditSettingsData = new ApiData<>(settings);

        for (com.fenlefen.api.topology.model.Service nodemanager : getRemoteNodeManagers()) {
            // Each remote PUT carries propagate=false and the end user's authorization; a non-200
            // reply is traced and the loop continues.
            Response response = RouterService.getInstance().processServicePut(nodemanager.getId(), "api/domainaudit/settings", "propagate=false", auditSettingsData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != 200) {
                Trace.error("Error storing auditSettings.json on '" + nodemanager.getName() + "'");
                Trace.error(response.toString());
            } else if (Trace.isDebugEnabled()) {
                Trace.debug("Successfully stored auditSettings.json on '" + nodemanager.getName() + "'");
            }
        }
    }

    private void throwForbiddenError(String message) {
        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                .entity(new ApiResponse<>(new ServerError(message)))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }
}
