/*
 * Authentication device contract: configured from an entity and config context, then asked to
 * authenticate messages, with a flag saying whether authentication is required.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.circuit.Message;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;

public interface SecurityDevice {

    public void configure(Entity securityDeviceEntity, ConfigContext ctx);

    public AuthResult authenticate(Message msg, boolean required);
}
