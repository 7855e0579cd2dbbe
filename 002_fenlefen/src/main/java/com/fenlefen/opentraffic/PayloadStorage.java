/*
 * Factory for per-leg payload writers, keyed by transaction id, leg number and direction.
 */
package com.fenlefen.opentraffic;

import com.fenlefen.dwe.Leg;

import java.io.IOException;

public interface PayloadStorage {
	PayloadStorageWriter createPayloadWriter(Leg leg, boolean received) throws IOException;
	PayloadStorageWriter createPayloadWriter(String id, int legNo, boolean received) throws IOException;
}
