/*
 * Serialisable form of a Type holding identity, description and the property definitions map. The
 * no-argument constructor gives an empty map for Jackson to fill, and Json.createType copies it
 * before creating the type.
 */
package com.fenlefen.kps.json;

import com.fenlefen.kps.Type;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="type")
@XmlType(propOrder={"identity","description","properties"})
public class TypeS {
   
   public String identity;
   public String description;
   public Map<String,Object> properties;

   public TypeS() {
      this.properties = new HashMap<String,Object>();
   }

   public TypeS(Type type) {
      this.identity = type.getIdentity();
      this.description = type.getDescription();
      this.properties = type.getProperties();
   }
}
