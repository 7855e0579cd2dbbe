/*
 * Adapts a MessagePayload to display-oriented accessors: body and header as strings, body size in
 * bytes, attachment count as text and a copy of the attachment map.
 */
package com.fenlefen.reporting.dataholders;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Payload {
    MessagePayload mpl = null;
    
    public Payload (MessagePayload pl) {
        mpl = pl;
    }
    
    public String getHttpRequest () {
        return mpl.getHttpRequest();
    }

    /**
     * Returns an empty string when decoding throws IOException, which is logged at info level.
     */
    public String getBody (){
        
        String s = "";
        
        try {
            s = mpl.getMessageBodyByteArrayAsString();
        } catch (IOException ex) {
            Trace.info("IO Exception occured: " + ex.getMessage());
        }
        
        return s;
    }
    
    /**
     * Counts bytes, not characters; after compound set-up this is the size of the start part
     * alone.
     */
    public int getBodySize (){
        return mpl.getMessageBodyByteArray().length;
    }
    
    public String getHeader (){
        return mpl.getMessageHeaderByteArrayAsString();
    }
    
    /**
     * Shows "-99" if the payload's set-up never ran.
     */
    public String getAttachmentCount (){
        return Integer.toString(mpl.getNumAttachments());
    }
    
    /**
     * Shallow copy keyed by part id with the same byte arrays as values, so editing the returned
     * map leaves the payload's map unchanged but editing an array does not.
     */
    public HashMap getAttachmentInfo (){
        HashMap nameType = new HashMap(); 

        HashMap at = mpl.getAttachmentsBodyByteArrayMap();

        Iterator iter = at.entrySet().iterator();       

        while (iter.hasNext()) {
              Map.Entry entry = (Map.Entry) iter.next();
              nameType.put(entry.getKey(), entry.getValue()); 
        }
        
        return nameType;
    }
}
