/*
 * Defines a config event handler: it writes its state and its event log to a given stream and
 * takes a new log size. A default supplies the log size and a static helper masks ids for output.
 */
package com.fenlefen.api.management;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public interface ConfigEventHandler {

    public default int getDefaultLogSize() {
        // Unset or non-integer property values fall back to 200.
        return Integer.getInteger("ConfigEventHandler.DefaultLogSize", 200);
    }
    
    public void writeHandlerState(OutputStream os) throws IOException;
    
    public void writeEventLog(OutputStream os) throws IOException;
    public void setEventLogSize(int size);
    
    /**
     * Any id that UUID.fromString accepts gets "*" plus its last six characters; any other
     * non-null id, the empty one included, gets "~" plus the last six hex digits of its SHA-256;
     * null returns null.
     */
    public static String sanitizeId(String id) {
        boolean idIsUuid;
        try {
            if (StringUtils.isNotEmpty(id)) {
                UUID.fromString(id);
                idIsUuid = true;
            } else {
                idIsUuid = false;
            }
        } catch(Exception ex) {
            idIsUuid = false;
        }        

        int sanitizedIdLength = 6;
        String result;
        if( idIsUuid ){
            // uuid is 36 characters long, we take the last 6 characters.
            result = "*" + id.substring(id.length() - sanitizedIdLength);
        } else {
            if( null != id ){
                // using sha256 means that the result should be the last 6 of 64
                String sha = DigestUtils.sha256Hex(id);
                // take the 6 last characters of the sha256
                result = "~" + sha.substring(sha.length() - sanitizedIdLength);
            } else {
                result = null;
            }
        }
        
        return result;
    }    
}
