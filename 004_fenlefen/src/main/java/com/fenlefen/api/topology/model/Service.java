/*
 * Service model for one member of a group, carrying its host, scheme, management port, type, tags
 * and enabled flag, written by JAXB in the propOrder shown. Identity follows the id through equals
 * and hashCode, sort order follows the name through compareTo, and sameService compares every
 * field except enabled. valid rejects a service missing a name, scheme, host or port, or with
 * invalid tags, and clone gives the copy its own tag map.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.api.topology.model.validators.TagValidator;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType( propOrder={"id", "name", "type", "scheme", "hostID", "managementPort", "tags", "enabled"})
@SuppressWarnings("unused") // services accessed by jaxb
public class Service implements Cloneable, Comparable<Service>, TopologyElement {

    @XmlElement
    protected String id;
    @XmlElement
    protected String name;
    @XmlElement
    protected String scheme;
    @XmlElement
    protected String hostID;
    @XmlElement
    protected int managementPort;
    @XmlElement
    protected Map<String, String> tags = new TreeMap<>();
    // New services are gateways unless setType or deserialisation sets another type.
    @XmlElement
    protected Topology.ServiceType type = Topology.ServiceType.gateway;
    @XmlElement
    protected boolean enabled; 

    public Service() {}

    // Keeps the caller's map without copying, falling back to an empty HashMap on null; id and
    // hostID stay unset, so valid fails until a host is set.
    public Service(String name, String scheme, int managementPort, HashMap<String, String> tags, boolean enabled) {
        this.name = name;
        this.scheme = scheme;
        this.managementPort = managementPort;

        this.tags = tags;
        if (this.tags == null)
        {
            this.tags = new HashMap<String, String>();
        }

        this.enabled = enabled;
    }
    @XmlTransient
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHostID() {
        return hostID;
    }

    public void setHostID(String hostID) {
        this.hostID = hostID;
    }

    public int getManagementPort() {
        return managementPort;
    }

    public void setManagementPort(int managementPort) {
        this.managementPort = managementPort;
    }

    @XmlTransient
    public Map<String, String> getTags() {
        return tags;
    }

    // Copies the map, so later changes to the caller's map are not seen here.
    public void setTags(Map<String, String> tags) {
        // keep the tags in a sorted Map (TreeMap)
        this.tags = new TreeMap<>(tags);
    }

    // A TreeMap is created only if tags were null; an existing key has its value replaced.
    public void addTag(String k, String v) {
        if (this.tags == null) {
            this.tags = new TreeMap<>();
        }
        this.tags.put(k, v);
    }

    public Topology.ServiceType getType() {
        return type;
    }

    public void setType(Topology.ServiceType st) {
        type = st;
    }

    public boolean getEnabled() {
        return enabled; 
    }

    public void setEnabled (boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Service))
            return false; 
        return id.equals(((Service)other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    // super.clone copies the primitive, String and enum fields; only the tag map needs a new
    // TreeMap so the two objects' tags change independently.
    @Override
    public Object clone() {
        Service o = null;
        try 
        {
            o = (Service) super.clone();
        } catch (CloneNotSupportedException e) {
            Trace.error(e);
            throw new RuntimeException(e);
        }
        o.tags = new TreeMap<>(tags);
        return o;
    }

    // A managementPort of 0 counts as unset, so a service built with port 0 is rejected; checks
    // run in order and the first failure is logged.
    public boolean valid()
    {
        if ((name == null) || (name.equals(""))) {
            Trace.error("No 'name' specified for Service");
            return false;
        }
        if ((scheme == null) || (scheme.equals(""))) {
            Trace.error("No 'scheme' specified for Service");
            return false;
        }
        if ((hostID == null) || (hostID.equals(""))) {
            Trace.error("No 'host' specified for Service");
            return false;
        }
        if (managementPort == 0) {
            Trace.error("No 'managementPort' specified for Service");
            return false;
        }

        if (tags == null)
        {
            Trace.error("Null 'tags' specified for Service");
            return false;
        }

        if (!TagValidator.validate(tags)) {
            Trace.error("Service, " + name + " has invalid tags");
            return false;
        }
 
        return true;
    }

    // Ordering by name alone means a TreeSet, such as a group's services, holds at most one
    // service per name.
    public int compareTo(Service s)
    {
        return name.compareTo(s.name);
    }
    public <T extends TopologyElement> boolean same(T other)
    {
        return sameService((Service)other);        
    }

    // tags.equals compares entries, so a HashMap and a TreeMap holding the same pairs, e.g.
    // {port=8080}, count as the same; enabled is not compared.
    public boolean sameService(Service o)
    {
        if (!id.equals(o.id))
            return false;
        if (!name.equals(o.name))
            return false;
        if (!type.equals(o.type)) 
            return false;
        if (!scheme.equals(o.scheme))
            return false;
        if (!hostID.equals(o.hostID))
            return false;
        if (managementPort != o.managementPort)
            return false;
        if (!tags.equals(o.tags))
            return false;
        return true;
    }
}
