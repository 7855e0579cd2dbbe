/*
 * Group model for a named set of services with tags and an optional lock, read and written through
 * JAXB and Jackson. Services sit in TreeSets ordered by service name, while equality and hashing
 * of both groups and services follow the id. Lookups scan the set in name order by name or by id,
 * and the filter methods return new sorted sets. clone gives the copy its own services and tags,
 * and valid checks the name, the tags and, optionally, each service.
 */
package com.fenlefen.api.topology.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.topology.model.validators.TagValidator;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * hostIds is ignored by Jackson, so the value derived by getHostIds is not written or read as a
 * property.
 */
@JsonIgnoreProperties("hostIds")
@XmlRootElement
@XmlType( propOrder={"id", "name", "tags", "services", "lock"})
@SuppressWarnings("unused") // services accessed by jaxb
public class Group implements Cloneable, Comparable<Group>, TopologyElement {
    @XmlElement
    String id;
    @XmlElement
    String name;
    @XmlElement
    private Lock lock;
    // Ordered by Service.compareTo, that is by name, so adding a service whose name equals one
    // already present leaves the set unchanged even when the ids differ.
    @XmlElement
    private Collection<Service> services = new TreeSet<>();
    // Starts as a sorted TreeMap; setTags and addTag can replace it with the caller's map or a
    // HashMap.
    @XmlElement
    private Map<String, String> tags = new TreeMap<>();

    public Group() {}

    public Group(String name)
    {
        this.name = name;
    }
    @XmlTransient
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setLock(Lock l) {
        lock = l;
    }

    public Lock getLock() {
        return lock;
    }

    public Collection<Service> getServices() {
        return services;
    }

    // Copies into a new TreeSet, so later changes to the caller's collection do not reach this
    // group and the name ordering is restored.
    public void setServices(Collection<Service> services) {
        this.services = new TreeSet<>(services);
    }

    public Map<String, String> getTags() {
        return tags;
    }

    // Stores the caller's map itself without copying; a null here makes valid return false.
    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    // A HashMap is created only when tags were set to null; otherwise the entry goes into the
    // existing map, replacing any value under the same key.
    public void addTag(String k, String v) {
        if (this.tags == null) {
            this.tags = new HashMap<>();
        }
        this.tags.put(k, v);
    }

    public void addService(Service s) {
        services.add(s);
    }

    // Returns the first match in name order, or null when no service has the name.
    public Service getServiceByName(String name) {
        for(Service service : services) {
            if(service.getName().equals(name))
                return service;
        }
        return null;
    }

    public Service getService(String id)
    {
        for (Service service : services)
        {
            if (service.getId().equals(id))
            {
                return service;
            }
        }
        return null;
    }

    // Finds the service by id, then removes it by TreeSet order, which matches on name; nothing
    // happens when no service has the id.
    public void removeService(String id) {
        Service service = getService(id);
        if (service != null)
            this.services.remove(service);
    }

    // Each filter builds a new TreeSet, so callers can change the result without touching this
    // group's services.
    public Collection<Service> getServicesByType(Topology.ServiceType st)
    {
        Collection<Service> svcs = new TreeSet<>();
        for (Service s : services)
        {
            if (s.getType() == st)
                svcs.add(s);
        }
        return svcs;
    }

    public Collection<Service> getServicesOfOtherType(Topology.ServiceType st)
    {
        Collection<Service> svcs = new TreeSet<>();
        for (Service s : services)
        {
            if (s.getType() != st)
                svcs.add(s);
        }
        return svcs;
    }

    public Collection<Service> getServicesOnHost(String hostID, Topology.ServiceType st)
    {
        Collection<Service> svcs = new TreeSet<>();
        for (Service s : services)
        {
            if (s.getHostID().equals(hostID) && s.getType() == st)
                svcs.add(s);
        }
        return svcs;
    }

    public Collection<Service> getServicesOnHost(String hostID)
    {
        Collection<Service> svcs = new TreeSet<>();
        for (Service s : services)
        {
            if (s.getHostID().equals(hostID))
                svcs.add(s);
        }
        return svcs;
    }

    // Collects distinct host ids, e.g. services on hosts h1, h1 and h2 give {h1, h2}.
    public Set<String>  getHostIds()
    {
        Set<String> hostIds =  new HashSet<>();
        for (Service s : services)
            hostIds.add(s.getHostID()) ;
        return hostIds;
    }

    // Groups are equal when ids match, whatever their name, tags or services, while compareTo
    // orders by name, so hashed and sorted collections can treat the same pair differently.
    public boolean equals(Object other) {
        if (!(other instanceof Group))
            return false; 
        return id.equals(((Group)other).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    // super.clone copies field references, so services and tags are replaced: each service is
    // cloned into a new TreeSet and tags go into a new TreeMap, while the lock stays shared with
    // the original.
    public Object clone() 
    {
        Group o = null;
        try 
        {
            o = (Group) super.clone();
        } catch (CloneNotSupportedException e) 
        {
            Trace.error(e);
            throw new RuntimeException(e);
        }
        o.services = new TreeSet<Service>();
        for (Service h : services)
        {
            o.services.add((Service)h.clone());
        }
        o.tags = (tags == null) ? null : new TreeMap<>(tags);
        return o;
    }

    public boolean valid()
    {
        return valid(true);
    }

    // Stops at the first failing check, which is logged; passing false skips the services so the
    // group's own fields can be checked alone.
    public boolean valid(boolean validateServices) 
    {
        if ((name == null) || (name.equals(""))) {
            Trace.error("No 'name' specified for Group");
            return false;
        }

        if (tags == null)
        {
            Trace.error("Null 'tags' specified for Group");
            return false;
        }


        if (!TagValidator.validate(tags)) {
            Trace.error("Group, " + name + " has invalid tags");
            return false;
        }

        if (validateServices)
        {
            if (services == null)
            {
                Trace.error("Null 'services' specified for Group");
                return false;
            }
            for (Service service : services) {
                if (!service.valid()) 
                {
                    return false;
                }
            }
        }

        return true;
    }

    public int compareTo(Group o)
    {
        return name.compareTo(o.name);
    } 

    // The lock is cleared only when it belongs to the given user; another user's lock stays.
    public void deleteLockForUser(String userID) {
        if (lock != null && lock.locker.equals(userID))
            lock = null; 
    }

    // Casts without checking, so a non-Group element throws ClassCastException.
    public <T extends TopologyElement> boolean same(T other)
    {
        return sameGroup((Group)other);
    }
    
    // Compares id, name and lock only; services and tags are not compared.
    private boolean sameGroup(Group o)
    {
        if (!id.equals(o.getId()))
            return false;
        if (!name.equals(o.getName()))
            return false;
            if (lock == null) {
                if(o.lock != null) return false;
            } else {
                if (o.lock == null) return false;
                if (!lock.equals(o.lock))
                    return false;
            }

        return true;
    }
}
