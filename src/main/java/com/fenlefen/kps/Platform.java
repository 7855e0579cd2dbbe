package com.fenlefen.kps;

/**
 * The KPS platform as seen by the runtime, which shuts it down when the service stops.
 */
public interface Platform {

	public void shutdown();
}
