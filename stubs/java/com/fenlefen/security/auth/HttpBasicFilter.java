/*
 * Stand-in for the engine's HTTP Basic authentication filter (entity type HttpBasicFilter),
 * which is not part of this project. It takes the credentials of the message's Authorization
 * header and has the authentication processor of the configured repository (an entity whose
 * type names a RepositoryBase class, e.g. the admin user store) check them. On success the user
 * name goes into authentication.subject.id and the filter passes; missing, malformed or refused
 * credentials make it fail.
 */
package com.fenlefen.security.auth;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.security.auth.repository.AuthenticationProcessor;
import com.fenlefen.security.auth.repository.RepositoryBase;
import com.fenlefen.trace.Trace;

import java.text.ParseException;

public class HttpBasicFilter extends Filter {

    RepositoryBase repository;

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        String repositoryClass = ctx.getEntity(entity.getReferenceValue("repository")).getStringValue("class");
        try {
            repository = (RepositoryBase) Class.forName(repositoryClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new EntityStoreException("cannot create authentication repository " + repositoryClass, e);
        }
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends MessageProcessor {
        AuthenticationProcessor authenticator;

        @Override
        public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
            try {
                authenticator = ((HttpBasicFilter) getFilter()).repository.getAuthenticationProcessorClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new EntityStoreException("cannot create the authentication processor", e);
            }
        }

        @Override
        public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
            HeaderSet headers = (HeaderSet) m.get("http.headers");
            String authorization = headers == null ? null : headers.getHeader("Authorization");
            if (authorization == null) {
                Trace.debug("HTTP Basic: no Authorization header");
                return false;
            }
            try {
                UsernameAuthN.UserCredentials creds = HttpBasicAuthN.parse(authorization);
                authenticator.checkCredentials(creds, m, true);
                m.put("authentication.subject.id", creds.getUsername());
                return true;
            } catch (ParseException | FenlefenAuthNException e) {
                Trace.debug("HTTP Basic: not authenticated: " + e.getMessage());
                return false;
            }
        }
    }
}
