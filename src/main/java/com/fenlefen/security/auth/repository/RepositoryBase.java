package com.fenlefen.security.auth.repository;

/**
 * A repository of users that a policy authenticates against: it names the processor class that
 * checks credentials against it.
 */
public abstract class RepositoryBase {

	public abstract Class<? extends AuthenticationProcessor> getAuthenticationProcessorClass() throws ClassNotFoundException;
}
