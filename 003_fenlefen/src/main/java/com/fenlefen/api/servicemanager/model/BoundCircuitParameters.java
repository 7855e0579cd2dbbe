/*
 * Is a JAXB root element holding a collection of PolicyPackageParameter values, written as a
 * single parameters element.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"parameters"})
public class BoundCircuitParameters 
{
   // Starts null, so getParameters returns null until a parameter is added or a collection is set.
   @XmlElement
   private Collection<PolicyPackageParameter> parameters;

   public BoundCircuitParameters() 
   {
   }

   /**
    * @return the parameters
    */
   public Collection<PolicyPackageParameter> getParameters() {
      return parameters;
   }

   /**
    * @param parameters the parameters to set
    */
   public void setParameters(Collection<PolicyPackageParameter> parameters) {
      this.parameters = parameters;
   }
   
   /**
    * add a parameter to the parameters list.
    * @param parameter
    */
   public void addParameter(PolicyPackageParameter parameter)
   {
      // The list is created on the first add, so a fresh object needs no setup before
      // addParameter.
      if(null == parameters)
      {
         parameters = new ArrayList<PolicyPackageParameter>();
      }
      // Adds to whatever collection is current, including one passed to setParameters, so that
      // collection must accept additions.
      parameters.add(parameter);
   }
}
