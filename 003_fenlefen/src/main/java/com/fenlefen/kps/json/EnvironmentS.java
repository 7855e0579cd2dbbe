/*
 * Serialisable snapshot of an Environment. The Environment constructor wraps each type, store and
 * alias in TypeS, StoreS or AliasS. The no-argument constructor leaves empty lists for the JSON
 * mapper to fill. Json.save writes this snapshot, and Json.fromJson rebuilds an Environment from
 * it.
 */
package com.fenlefen.kps.json;

import com.fenlefen.kps.Environment;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="environment")
@XmlType(propOrder={"version","description","types","stores","aliases"})
public class EnvironmentS {
   
   public String version = "1.0.0";
   public String description;
   public List<TypeS> types = new ArrayList<TypeS>();
   public List<StoreS> stores = new ArrayList<StoreS>();
   public List<AliasS> aliases = new ArrayList<AliasS>();
   
   public EnvironmentS() {
   }

   public EnvironmentS(Environment env) {
      this();
      
      this.description = "";
      
      for(Type type : env.getTypes().values()) {
         types.add(new TypeS(type));
      }
      
      for(Store store : env.getStores().values()) {
         stores.add(new StoreS(store));
      }
      
      for(Map.Entry<String, Store> entry : env.getAliases().entrySet()) {
         // Aliases that map to no store are dropped, since no store identity can be read from
         // null.
         if(entry.getValue() == null) {
            continue;
         }
         aliases.add(new AliasS(entry.getKey(), entry.getValue().getIdentity()));
      }
   }
}
