package com.fenlefen.runtime.interfaces;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.Protocol;
import com.fenlefen.dwe.http.ServerTransaction;

import java.util.Map;

/**
 * Connections from the process to its own listeners.
 */
public interface LoopbackConnectionService {
    CachedConnection getLoopbackConnection(Protocol protocol, ServerTransaction txn, Map<String, Object> syncMap);
}
