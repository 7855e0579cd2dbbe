/*
 * Stand-in for the engine's attribute authentication filter (entity type
 * AttributeAuthenticationFilter), which is not part of this project. Configured like
 * HttpBasicFilter (a repository), it has the repository's authentication processor check the
 * user name and password that the message holds in authentication.subject.id and
 * authentication.subject.password. Missing or refused credentials make it fail.
 */
package com.fenlefen.security.auth;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.config.Circuit;
import com.fenlefen.trace.Trace;

public class AttributeAuthenticationFilter extends HttpBasicFilter {

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends HttpBasicFilter.Processor {
        @Override
        public boolean invoke(Circuit c, Message m) {
            Object id = m.get("authentication.subject.id");
            Object password = m.get("authentication.subject.password");
            if (id == null || password == null) {
                Trace.debug("Attribute authentication: no user name or password in the message");
                return false;
            }
            try {
                authenticator.checkCredentials(new UsernameAuthN.UserCredentials(id.toString(), password.toString().toCharArray()), m, true);
                return true;
            } catch (FenlefenAuthNException e) {
                Trace.debug("Attribute authentication: not authenticated: " + e.getMessage());
                return false;
            }
        }
    }
}
