/*
 * Models one broker's registration record: name, group, numeric state and a URI built from schema,
 * host and port. `export` and `parse` write and read the six fields in one fixed binary order, so
 * a record survives a round trip through a DataOutput/DataInput pair. Equality and hashing use
 * those same six fields, so records read back from storage match ones built in memory.
 */
package com.fenlefen.ama.registry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the registration record of a broker in a {@link BrokerRegistry}.
 */
public class BrokerDefinition {
    
    private static final Logger LOG = LoggerFactory.getLogger(BrokerDefinition.class);

    private final String name;
    private final String group;
    private final int state;
    private final String schema;
    private final String host;
    private final int port;
    /**
     * Derived from schema, host and port at construction; stays null when that text is not a valid
     * URI.
     */
    private final URI uri;
    
    BrokerDefinition(String name, String group, int state, String schema, String host, int port) {
        this.name = name;
        this.group = group;
        this.state = state;
        this.schema = schema;
        this.host = host;
        this.port = port;
        URI tmpUri = null;
        try {
            tmpUri = new URI(schema + "://" + host + ":" + port);
        } catch(URISyntaxException e) {
            LOG.error("Unable to build URI for broker definition", e);
        }
        this.uri = tmpUri;
    }

    public String getName() {
        return name;
    }
    
    public String getGroup() {
        return group;
    }
    
    public String getHost() {
        return host;
    }
    
    public int getPort() {
        return port;
    }
    
    public String getSchema() {
        return schema;
    }
    
    public URI getURI() {
        return uri;
    }

    /**
     * Field order here must match `parse` exactly, since the stream carries no field names.
     * Strings use writeUTF, which adds a two-byte length prefix and limits each encoded string to
     * 65535 bytes.
     */
    void export(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(group);
        out.writeInt(state);
        out.writeUTF(schema);
        out.writeUTF(host);
        out.writeInt(port);
    }
    
    /**
     * Reads the fields in the order `export` writes them and rebuilds the URI through the
     * constructor.
     */
    static BrokerDefinition parse(DataInput in) throws IOException {
        String name = in.readUTF();
        String group = in.readUTF();
        int state = in.readInt();
        String schema = in.readUTF();
        String host = in.readUTF();
        int port = in.readInt();
        return new BrokerDefinition(name, group, state, schema, host, port);
    }
    
    @Override
    public boolean equals(Object obj) {
        // The uri field is left out because it is derived from schema, host and port, which are
        // compared.
        if(!(obj instanceof BrokerDefinition)) {
            return false;
        }
        if(obj == this) {
            return true;
        }
        BrokerDefinition that = (BrokerDefinition) obj;
        return new EqualsBuilder()
            .append(this.name, that.name)
            .append(this.group, that.group)
            .append(this.state, that.state)
            .append(this.schema, that.schema)
            .append(this.host, that.host)
            .append(this.port, that.port)
            .isEquals();
    }
    
    @Override
    public int hashCode() {
        // Combines the same six fields that `equals` compares, so equal records hash alike in the
        // registry's sets.
        return new HashCodeBuilder()
            .append(name)
            .append(group)
            .append(state)
            .append(schema)
            .append(host)
            .append(port)
            .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("name", name)
            .append("group", group)
            .append("state", state)
            .append("schema", schema)
            .append("host", host)
            .append("port", port)
            .append("uri", uri)
            .toString();
    }
    
}
