/*
 * Refers to a policy package by its ID and carries PolicyPackageParameter values for that
 * reference.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class PolicyPackageReference 
{
   @XmlElement
   private String id;
   @XmlElement
   private Collection<PolicyPackageParameter> parameters = new ArrayList<PolicyPackageParameter>();
   
   public PolicyPackageReference()
   {
      super();
   }
   
   public PolicyPackageReference(String policyPackageID)
   {
      super();
      // Goes through setId, so the given ID is the only state set beyond the empty parameter list.
      setId(policyPackageID);
   }
   
   /**
    * @param id the id to set
    */
   public void setId(String id) 
   {
      this.id = id;
   }
   
   /**
    * @return the id
    */
   public String getId() 
   {
      return id;
   }
   
   /**
    * @return the parameters collection
    */
   @XmlTransient
   public Collection<PolicyPackageParameter> getParameters() 
   {
      return parameters;
   }
  
   /**
    * @param parameters the parameters to set
    */
   public void setParameters(Collection<PolicyPackageParameter> parameters) 
   {
      this.parameters = parameters;
   }
  
   /**
    * Add a parameter to the collection.
    * @param param
    */
   public void addParameter(PolicyPackageParameter param)
   {
      // Adds to the current collection; one given to setParameters must be non-null and
      // modifiable.
      parameters.add(param);
   }
   
   @Override
   public boolean equals(Object other)
   {
      // Equality depends only on id, so two references with different parameters are still equal.
      // The other reference's id is dereferenced and must be non-null.
      return ((other != null) && (other instanceof PolicyPackageReference) && 
               ((PolicyPackageReference)other).id.equals(id));
   }
}
