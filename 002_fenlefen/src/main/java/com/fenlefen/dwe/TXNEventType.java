/*
 * Defines a transaction event type whose fields hold byte counts, the remote name, the local and
 * remote addresses and ports, and the peer subject, all on top of VariantType.
 */
package com.fenlefen.dwe;

import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantType;

public class TXNEventType extends VariantType
{
   public IntegerField bytesSent;
   
   public IntegerField bytesReceived;
   
   public StringField remoteName;
      
   public StringField remoteAddr;
   
   public StringField localAddr;
   
   
   public StringField remotePort;
   
   
   public StringField localPort;

   public StringField peerSubject;
   
   
   /**
    * Static accessor implemented in native code that returns a TXNEventType.
    */
   public static native TXNEventType instance();
   
   public TXNEventType(long cPtr)
   {
      // The pointer value goes straight to VariantType; this class adds only the field references.
      super(cPtr);
   }

}
