/*
 * Immutable record of one cached resource: its location, raw bytes, encoding, fingerprint as
 * confID, and payload type; the byte array is stored as given.
 */
package com.fenlefen.ws;

import com.fenlefen.rr.Payload;

public final class ResourceHolder {
   public final String loc;
   public final byte[] data;
   public final String encoding;
   public final String confID;
   public final Payload.Type type;
   
   public ResourceHolder(String loc, String encoding, byte[] data, String confID, Payload.Type type) {
      this.loc = loc;
      this.data = data;
      this.encoding = encoding;
      this.confID = confID;
      this.type = type;
   }
}
