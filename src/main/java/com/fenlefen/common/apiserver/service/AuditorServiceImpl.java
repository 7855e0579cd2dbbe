package com.fenlefen.common.apiserver.service;

/**
 * The auditor of the client registry of the gateway.
 */
public class AuditorServiceImpl implements AuditorService {
}
