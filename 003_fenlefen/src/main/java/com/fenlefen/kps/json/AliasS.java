/*
 * JAXB-annotated pair linking an alias name to a store identity, written as one entry of the
 * environment's alias list.
 */
package com.fenlefen.kps.json;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="alias")
@XmlType(propOrder={"alias","identity"})
public class AliasS {
   
   public String alias;
   public String identity;
   
   public AliasS() {
   }

   public AliasS(String alias, String identity) {
      this.alias = alias;
      this.identity = identity;
   }
}
