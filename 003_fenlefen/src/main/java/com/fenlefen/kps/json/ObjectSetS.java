/*
 * JAXB-annotated container for a batch of objects, each a map of property name to value, tagged
 * with its store and type ids. Json.loadObjects and saveObjects read and write it.
 */
package com.fenlefen.kps.json;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="objectSet")
@XmlType(propOrder={"storeId","typeId","objects"})
public class ObjectSetS {

   public String storeId;
   
   public String typeId;
   
   public List<Map<String,Object>> objects;
   
   public ObjectSetS() {
   }
   
   public ObjectSetS(String storeId, String typeId, List<Map<String,Object>> objects) {
      this.storeId = storeId;
      this.typeId = typeId;
      this.objects = objects;
   }
   
   public ObjectSetS(List<Map<String,Object>> result) {
      this.objects = result;
   }
}
