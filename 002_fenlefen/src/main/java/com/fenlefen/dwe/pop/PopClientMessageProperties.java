package com.fenlefen.dwe.pop;

import com.fenlefen.common.util.ImmutablePropertiesSet;

import java.util.Set;

public class PopClientMessageProperties {
    /**
     * These are default attribute names for POP client messages. Of them, createFenlefenMessage sets
     * content.body, message.protocol.type and message.source.
     */
    public static final Set<String> POP_CLIENT_DEFAULT_PROPS = new ImmutablePropertiesSet(new String[] {
                "http.headers",
                "content.body",
                "message.local.address",
                "message.client.name",
                "message.protocol.type", "message.source"});

}
