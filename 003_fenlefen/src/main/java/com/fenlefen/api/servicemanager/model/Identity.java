package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base for resources with an id and name. The get, update and delete URIs all derive from
 * getResourceRoot() and the encoded id.
 */
public abstract class Identity 
{
   @XmlElement
   private String id;
   @XmlElement
   private String name;
   
   @XmlElement
   private ServiceManagerURI getUri;
   @XmlElement
   private ServiceManagerURI updateUri;
   @XmlElement
   private ServiceManagerURI deleteUri;
   
   /**
    * Constructor using only a name.
    */
   public Identity(String name)
   {
      this.name = name;
      setUris();
   }
   
   /**
    * Implementations should return the root path for the get.
    * @return
    */
   protected abstract String getResourceRoot();
          
   /**
    * Get the field <code>id<code>
    * @return
    */
   public String getId() 
   {
      return id;
   }

   /**
    * Set the field <code>id<code>
    * @param id
    */
   public void setId(String id) 
   {
      // Every setId rebuilds all URIs, overwriting any set through the URI setters.
      this.id = id;
      // Once we have an ID, we can initialise the URIs
      setUris();
   }

   /**
    * Get the field <code>name<code>.
    * @return
    */
   public String getName() 
   {
      return name;
   }
   
   /**
    * Set the field <code>name<code>
    * @param name
    */
   public void setName(String name) 
   {
      // The URIs depend only on the id, so a new name leaves them untouched.
      this.name = name;
   }
   
   /**
    * @return the deleteUri
    */
   public ServiceManagerURI getDeleteUri() 
   {
      return deleteUri;
   }

   /**
    * @param deleteUri the deleteUri to set
    */
   @XmlTransient
   public void setDeleteUri(ServiceManagerURI deleteUri) 
   {
      this.deleteUri = deleteUri;
   }
   
   /**
    * @return the getUri
    */
   public ServiceManagerURI getGetUri() 
   {
      return getUri;
   }

   /**
    * @param getUri the getUri to set
    */
   @XmlTransient
   public void setGetUri(ServiceManagerURI getUri) 
   {
      this.getUri = getUri;
   }
   
   /**
    * @return the updateUri
    */
   public ServiceManagerURI getUpdateUri() 
   {
      return updateUri;
   }

   /**
    * @param updateUri the updateUri to set
    */
   @XmlTransient
   public void setUpdateUri(ServiceManagerURI updateUri) 
   {
      this.updateUri = updateUri;
   }
   
   /**
    * All three share one path and differ only in HTTP method. For example, root "/services" gives
    * "/services/<encoded id>" with GET, PUT and DELETE.
    */
   protected void setUris() 
   {
      setGetUri(new ServiceManagerURI("getUri", getResourceRoot() + "/" + UTF8Codec.encode(getId()), "GET"));
      setUpdateUri(new ServiceManagerURI("updateUri", getResourceRoot() + "/" + UTF8Codec.encode(getId()),"PUT"));
      setDeleteUri(new ServiceManagerURI("deleteUri", getResourceRoot() + "/" + UTF8Codec.encode(getId()),"DELETE"));
   }
   
}
