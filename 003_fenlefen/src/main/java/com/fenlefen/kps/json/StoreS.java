/*
 * Serialisable form of a Store. The constructor copies identity, description, implId, config and
 * its type's identity; Json.createStore later resolves typeId back to a Type and copies config
 * into a new map.
 */
package com.fenlefen.kps.json;

import com.fenlefen.kps.Store;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="store")
@XmlType(propOrder={"identity","description","typeId","implId","config"})
public class StoreS {

   public String identity;
   public String description;
   public String typeId;
   public String implId;
   public Map<String,Object> config = new HashMap<String,Object>();
   
   public StoreS() {
   }

   public StoreS(Store store) {
      this();
      this.identity = store.getIdentity();
      this.description = store.getDescription();
      this.typeId = store.getType().getIdentity();
      this.implId = store.getImplId();
      this.config = store.getConfig();
   }
}
