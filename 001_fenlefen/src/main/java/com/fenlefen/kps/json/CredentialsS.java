/*
 * JAXB-annotated bean for a passphrase and its test value. It is read and written as JSON by
 * Json.loadCredentials and Json.save, with the passphrase first.
 */
package com.fenlefen.kps.json;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder={"passphrase", "passphraseTest"})
@XmlRootElement(name="credentials")
public class CredentialsS {
  public String passphrase;
  public String passphraseTest;
  
  public CredentialsS() {
  }
  
  public CredentialsS(String pp, String ppT) {
    passphrase = pp;
    passphraseTest = ppT;
  }
  
}
