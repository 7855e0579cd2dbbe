/*
 * A writable byte channel that also names where its payload is stored.
 */
package com.fenlefen.opentraffic;

import java.nio.channels.WritableByteChannel;

public interface PayloadStorageWriter extends WritableByteChannel {
	
	public String getPayloadName();
}
