/*
 * Is a JAXB root element that wraps a collection of Listener objects under listeners.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"listeners"})
public class Listeners 
{
   @XmlElement
   private Collection<Listener> listeners = new ArrayList<Listener>();

   public Listeners() 
   {
   }

   /**
    * @return the listeners
    */
   public Collection<Listener> getListeners() {
      return listeners;
   }

   /**
    * @param listeners the listeners to set
    */
   public void setListeners(Collection<Listener> listeners) {
      this.listeners = listeners;
   }
   
   public void addListener(Listener listener)
   {
      // Adds to the current collection; one set through setListeners must be non-null and
      // modifiable.
      listeners.add(listener);
   }
}
