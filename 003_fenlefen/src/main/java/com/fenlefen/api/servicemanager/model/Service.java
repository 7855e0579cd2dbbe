/*
 * Models a service as a Taggable carrying a destination, type, template name, listeners, enabled
 * flag, steps and monitoring options. It also carries the URIs a client uses to act on the
 * service. The setUris override keeps the parent's URIs and adds tag and monitoring URIs, all
 * under getResourceRoot "/services" followed by the ID encoded with UTF8Codec. propOrder fixes the
 * order in which JAXB writes the elements.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of a service. Serialized via JAXB
 * to represent a service as a JSON/XML object.
 */
@XmlRootElement
@XmlType(propOrder={"id","name","destinationURL","serviceType","serviceTemplate","listeners","lastModified","enabled","status","tags","steps","getUri","updateUri","deleteUri","cloneUri","tagsUpdateUri","tagsDeleteUri","serviceTemplateGetUri","monitoringOptions","monitoringUpdateUri"})
public class Service extends Taggable
{
    @XmlElement
    private String destinationURL;
    @XmlElement
    private String serviceType;
    // Defaults to the empty string rather than null.
    @XmlElement
    private String serviceTemplate = "";
    @XmlElement
    private Collection<Listener> listeners = new ArrayList<Listener>();
    @XmlElement
    private Boolean enabled;
    @XmlElement
    private Collection<Step> steps;
    @XmlElement
    private ServiceManagerURI tagsUpdateUri;
    @XmlElement
    private ServiceManagerURI tagsDeleteUri;
    @XmlElement
    private ServiceManagerURI serviceTemplateGetUri;
    @XmlElement
    private Monitoring monitoringOptions;
    @XmlElement
    private ServiceManagerURI monitoringUpdateUri;

    public Service()
    {
        super();
    }

    public Service(String name)
    {
        super(name);
    }

    public Service(String name, String serviceTemplate, Listener listener, Boolean enabled)
    {
        super(name);
        this.serviceTemplate = serviceTemplate;
        // The given listener is added as is; a null argument becomes a null element in the list.
        this.listeners.add(listener);
        this.enabled = enabled;
    }
    
    public Service(final Service s)
    {
       // Beyond what the parent copies, this constructor copies only the template, enabled flag,
       // listeners and steps. destinationURL, serviceType and monitoringOptions are left unset.
       super(s);
       this.serviceTemplate = s.serviceTemplate;
       this.enabled = s.getEnabled();
       // The new list holds the same Listener objects as the source, so changing a listener
       // affects both services.
       this.listeners.addAll(s.getListeners());

       // The steps list is copied only when present, so a source with null steps yields a copy
       // with null steps.
       if(null != s.getSteps())
       {
          this.steps = new ArrayList<Step>(s.getSteps());
       }
    }

    // Accessors here are @XmlTransient so JAXB uses the @XmlElement fields instead of these
    // properties.
    @XmlTransient
    public String getDestinationURL()
    {
        return destinationURL;
    }
    @XmlTransient
    public void setDestinationURL(String destinationURL)
    {
        this.destinationURL = destinationURL;
    }
    @XmlTransient
    public String getServiceType()
    {
        return serviceType;
    }
    @XmlTransient
    public void setServiceType(String serviceType)
    {
        this.serviceType = serviceType;
    }

    public String getServiceTemplate() { return serviceTemplate; }
    public void setServiceTemplate(String serviceTemplate)
    {
        this.serviceTemplate = serviceTemplate;
    }
    @XmlTransient
    public Collection<Listener> getListeners()
    {
        return listeners;
    }
    @XmlTransient
    public void setListener(Collection<Listener> listeners)
    {
        // Replaces the collection itself, so later addListener and removeListener calls act on the
        // one passed in.
        this.listeners = listeners;
    }
    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }
    public void removeListener(Listener l)
    {
        // Removes the first listener equal to l under that listener's equals; for HTTPListener,
        // that means the same transport and path.
        listeners.remove(l);
    }
    public Boolean getEnabled()
    {
        return enabled;
    }
    @XmlTransient
    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }
    @XmlTransient
    public Collection<Step> getSteps() { return steps; }
    @XmlTransient
    public void setSteps(Collection<Step> steps)
    {
        this.steps = steps;
    }
    public void addStep(Step step)
    {
       // The list is created on the first call, matching the null default of steps.
       if(null == steps)
       {
          steps = new ArrayList<Step>();
       }
       steps.add(step);
    }
    @Override
    protected String getResourceRoot() {
       // Is the prefix for every URI built in setUris.
       return "/services";
    }
    
    /**
     * @return the tagsUpdateUri
     */
    public ServiceManagerURI getTagsUpdateUri() 
    {
       return tagsUpdateUri;
    }

    /**
     * @param tagsUpdateUri the tagsUpdateUri to set
     */
    public void setTagsUpdateUri(ServiceManagerURI tagsUpdateUri) 
    {
       this.tagsUpdateUri = tagsUpdateUri;
    }

    public ServiceManagerURI getServiceTemplateGetUri() {
       // This URI is not built by setUris; it stays null unless set through its setter.
       return serviceTemplateGetUri;
    }

    public void setServiceTemplateGetUri(ServiceManagerURI serviceTemplateGetUri) {
       this.serviceTemplateGetUri = serviceTemplateGetUri;
    }

    /**
     * @return the tagsDeleteUri
     */
    public ServiceManagerURI getTagsDeleteUri() 
    {
       return tagsDeleteUri;
    }

    /**
     * @param tagsDeleteUri the tagsDeleteUri to set
     */
    public void setTagsDeleteUri(ServiceManagerURI tagsDeleteUri) 
    {
       this.tagsDeleteUri = tagsDeleteUri;
    }

    public void setMonitoringUpdateUri(ServiceManagerURI monitoringUpdateUri) {
       this.monitoringUpdateUri = monitoringUpdateUri;
    }

    public ServiceManagerURI getMonitoringUpdateUri() {
       return monitoringUpdateUri;
    }
    
    @Override
    protected void setUris() 
    {
       // The parent's URIs are built first, then three more under the same /services/<encoded ID>
       // prefix.
       super.setUris();
       // Both tag URIs use the same path ending in "/tags/" and differ only in method, PUT or
       // DELETE.
       setTagsUpdateUri(new ServiceManagerURI("tagsUpdateUri", 
                        getResourceRoot() + "/" + UTF8Codec.encode(getId()) + "/tags/", "PUT"));
       setTagsDeleteUri(new ServiceManagerURI("tagsDeleteUri", 
                        getResourceRoot() + "/" + UTF8Codec.encode(getId()) + "/tags/", "DELETE"));
       // Unlike the tag URIs, the monitoring path has no trailing slash: /services/<encoded
       // ID>/monitoring with PUT.
       setMonitoringUpdateUri(new ServiceManagerURI("monitoringUpdateUri", 
                        getResourceRoot() + "/" + UTF8Codec.encode(getId()) + "/monitoring", "PUT"));
    }

    /**
     * @return the monitoringOptions
     */
    public Monitoring getMonitoringOptions() 
    {
       return monitoringOptions;
    }

    /**
     * @param monitoringOptions the monitoringOptions to set
     */
    public void setMonitoringOptions(Monitoring monitoringOptions) 
    {
       this.monitoringOptions = monitoringOptions;
    }    
}
