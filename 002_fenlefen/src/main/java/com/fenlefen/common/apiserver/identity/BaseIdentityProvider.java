/*
 * Authenticates a user by running the configured circuit over a message that carries the supplied
 * username, password and request headers. It then builds a User from the subject, role and email
 * selectors evaluated against that message. The caller constructs the provider with the headers
 * and credentials, then calls authenticate; the circuit and selectors come from the shared
 * ClientRegistrySettings singleton. Every failure surfaces as a ForbiddenException with one
 * generic message.
 */
package com.fenlefen.common.apiserver.identity;

import com.fenlefen.api.common.ForbiddenException;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.common.apiserver.ClientRegistrySettings;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.config.Circuit;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BaseIdentityProvider {


	private final String username;
	private final char [] password;
	private final Map<String, List<String>> headers;
	
	public BaseIdentityProvider(Map<String, List<String>> headers, String username, char[] password)
	{
		this.headers = headers;
		this.username = username;
		this.password = password;
	}
		

	private static void throwAuthNFailure()
	{
		throw new ForbiddenException("Invalid user or password");
	}
	
	public User authenticate() throws ForbiddenException
	{
		Message msg = new Message(null,this);
		msg.put("authentication.subject.id", username);
		// The password is added only when it is non-null, so a null password reaches the circuit
		// as a missing entry rather than as an empty string.
		if (password != null)
		{
			msg.put("authentication.subject.password",String.valueOf(password));
		}
		HeaderSet headerSet = new HeaderSet();
		// Each header value becomes its own entry, so a header with two values is added twice
		// under the same name.
		for (Map.Entry<String, List<String>> each : headers.entrySet())
		{
			for (String eachVal : each.getValue())
			{
				headerSet.addHeader(each.getKey(),eachVal);
			}
		}
		msg.put("http.headers",headerSet);
		Circuit circuit = ClientRegistrySettings.getInstance().getCircuit(); 
		if (circuit != null)
		{
			int circuitStatus = invokeCircuit(msg,circuit); 
			Trace.debug("AuthN circuit status - "+circuitStatus);
			// Only a circuit status of 2 counts as success; any other status throws before the
			// selectors are evaluated.
			switch (circuitStatus)
			{
			case 2 : break;
			default : throwAuthNFailure();
			}
			// Subject and role must both be non-blank after substitution against the message as
			// the circuit left it; a blank role alone is enough to reject the login.
			String subject = ClientRegistrySettings.getInstance().getSubject().substitute(msg);
			String role = ClientRegistrySettings.getInstance().getRole().substitute(msg);
			if (StringUtils.isBlank(subject) || StringUtils.isBlank(role)) 
			{
				throwAuthNFailure();
			}
			String email = ClientRegistrySettings.getInstance().getEmail().substitute(msg);
			if (StringUtils.isBlank(email))
			{
				email = "No Email Address Specified";
			}
			
			msg.remove("authentication.subject.password");

			msg.put("authentication.subject.id",subject);
			msg.put("authentication.subject.role",role);

			User authenticatedUser = new User();
			authenticatedUser.setRole(role);
			authenticatedUser.setName(subject);
			authenticatedUser.setId(subject);
			
			// The DN is kept in sync with the subject
			
			authenticatedUser.setDn(subject);
			authenticatedUser.setEmail(email);
			authenticatedUser.setEnabled(true);
			return authenticatedUser;
			
			
			
		}
		else
		{
			Trace.error("Cannot authenticate " + username+". Authentication circuit not configured");
			throwAuthNFailure();
		}
		// Never reached, because throwAuthNFailure always throws, but the compiler cannot see
		// that.
		return null;
	}
	
	/**
	 * Runs the circuit with a context owned by this provider and a generic fault processor, and
	 * returns the engine's status unchanged.
	 */
	private int invokeCircuit(Message msg, Circuit circuit)
	{
		return InvocationEngine.processMessage(new InvocationContext(this, new GenericFaultProcessor(), circuit), msg);
	}
	
}
