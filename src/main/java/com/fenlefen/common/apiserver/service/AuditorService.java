package com.fenlefen.common.apiserver.service;

/**
 * Audits what users do in the client registry.
 */
public interface AuditorService {
}
