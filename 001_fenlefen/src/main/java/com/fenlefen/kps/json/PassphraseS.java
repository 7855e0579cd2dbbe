/*
 * JAXB-annotated bean carrying an old and a new passphrase under the root name passphrase, with
 * oldpp written before newpp.
 */
package com.fenlefen.kps.json;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder={"oldpp", "newpp"})
@XmlRootElement(name="passphrase")
public class PassphraseS {
  public String oldpp;
  public String newpp;
  
  public PassphraseS() {
  }
  
  public PassphraseS(String oldPass, String newPass) {
    this.oldpp = oldPass;
    this.newpp = newPass;
  }
}
