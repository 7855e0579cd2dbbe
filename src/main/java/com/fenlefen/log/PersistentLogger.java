package com.fenlefen.log;

import java.security.PrivateKey;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.cert.CertStore;

/**
 * A logger that keeps log entries, configured from a child entity of the LogManager. Entries can
 * be signed: the entity's boolean field "sign" turns it on and its reference "signingKey" names
 * the certificate whose private key signs.
 */
public abstract class PersistentLogger
{
    protected boolean signing;
    private PrivateKey logSignKey;

    public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException
    {
    }

    /**
     * @throws EntityStoreException when signing is on and the key cannot be found
     */
    protected void configureSigner(EntityStore es, Entity obj) throws EntityStoreException
    {
        signing = obj.getBooleanValue("sign");
        if (!signing)
            return;
        ESPK ref = obj.getReferenceValue("signingKey");
        PersonalInfo info = ref == null || EntityStore.ES_NULL_PK.equals(ref) ? null : CertStore.getInstance().getPersonalInfo(ref);
        if (info == null || info.privateKey == null)
            throw new EntityStoreException("No private key to sign log entries with");
        logSignKey = info.privateKey;
    }

    protected PrivateKey getLogSignKey()
    {
        return logSignKey;
    }

    public abstract void writeLog(LogMessage msg, Message m) throws LoggingException;

    public abstract void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) throws LoggingException;

    /** Writes out what is buffered. */
    public void flush()
    {
    }

    public void close()
    {
        logSignKey = null;
    }
}
