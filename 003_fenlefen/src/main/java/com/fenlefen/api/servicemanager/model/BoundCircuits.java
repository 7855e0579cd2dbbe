/*
 * Is a JAXB root element holding PolicyPackage entries under boundCircuits.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"boundCircuits"})
public class BoundCircuits {

   @XmlElement
   private Collection<PolicyPackage> boundCircuits = new ArrayList<PolicyPackage>();

   public BoundCircuits() 
   {
   }

   /**
    * @return the boundCircuits
    */
   public Collection<PolicyPackage> getBoundCircuits() {
      return boundCircuits;
   }

   /**
    * @param boundCircuits the boundCircuits to set
    */
   public void setBoundCircuits(Collection<PolicyPackage> boundCircuits) {
      this.boundCircuits = boundCircuits;
   }
   
   public void addBoundCircuit(PolicyPackage boundCircuit)
   {
      // Adds to the current collection; one passed to setBoundCircuits must be non-null and
      // modifiable.
      boundCircuits.add(boundCircuit);
   }
}
