/*
 * Discards payloads: every createPayloadWriter call returns one shared writer that reports closed,
 * has an empty name and accepts zero bytes.
 */
package com.fenlefen.opentraffic;

import com.fenlefen.dwe.Leg;

import java.io.IOException;
import java.nio.ByteBuffer;

class PayloadStorageImplNone implements PayloadStorage {

	
	/**
	 * It holds no state, so a single instance serves every caller.
	 */
	private static final PayloadStorageWriter emptyWriter = new PayloadStorageWriter() {
		
		@Override
		public boolean isOpen() {
			return false;
		}
		
		@Override
		public void close() throws IOException {
			//No op
		}
		
		@Override
		public String getPayloadName() {
			return "";
		}
		
		@Override
		public int write(ByteBuffer src) throws IOException {
			// Returns 0 and leaves src's position unchanged.
			return 0;
		}
		
		@Override
		public String toString() {
			return "";
		}
	};

	protected PayloadStorageImplNone() {
	}
	
	/**
	 * Delegates by reading leg.id and leg.legNo, so a null leg throws even though the result is
	 * ignored.
	 */
	@Override
	public PayloadStorageWriter createPayloadWriter(Leg leg, boolean received) throws IOException {
		return createPayloadWriter(leg.id.toString(), leg.legNo, received);
	}

	@Override
	public PayloadStorageWriter createPayloadWriter(String id, int legNo, boolean received) {
		return emptyWriter;
	}
}
