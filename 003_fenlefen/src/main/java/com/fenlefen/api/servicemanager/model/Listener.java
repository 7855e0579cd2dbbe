package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;

/**
 * A Listener on a service, identified by the 
 * Transport that represents the port on which it listens.
 */
public abstract class Listener 
{
   @XmlElement
   protected Transport transport;
   
   /**
    * Stays null until setUris is called with the owning service's ID.
    */
   @XmlElement
   private ServiceManagerURI updateUri;
  
   protected Listener()
   {
      super();
   }
   
   protected Listener(Transport t)
   {
      // Chains to the no-argument constructor before storing the transport.
      this();
      transport=t;
   } 
   
   /**
    * @return the transport
    */
   public Transport getTransport() 
   {
      return transport;
   }

   /**
    * @param transport the transport to set
    */
   public void setTransport(Transport transport) 
   {
      this.transport = transport;
   }

  
   /**
    * Get the update URI. Only set in the context of a service
    * @return
    */
   public ServiceManagerURI getUpdateUri() 
   { 
      return updateUri; 
   }
   
   /**
    * Set the update URIs for this listener.
    * @param updateUri the updateUri to set
    */
   public void setUpdateUri(ServiceManagerURI updateUri) 
   {
      this.updateUri = updateUri;
   }
   
   
   /**
   * Set the URIs for this listener.
   */
   public void setUris(String serviceID) 
   {
         // Points at the owning service's whole listener collection, not at this listener: PUT
         // "/services/<encoded ID>/listeners".
         setUpdateUri(new ServiceManagerURI("updateUri", "/services/" + UTF8Codec.encode(serviceID) + "/listeners", "PUT"));
   }
}
