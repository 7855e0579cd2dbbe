package com.fenlefen.runtime.interfaces;

/**
 * The access log of the process.
 */
public interface AccessLogService {
}
