/*
 * A user identity that also carries a password and an optional X.509 certificate. The password is
 * decrypted once, at construction, with the supplied cipher. The certificate is parsed from the
 * content bytes of a certificate entity. getAttributes(groups) merges the user's own attributes
 * with those of every group that lists this user as a member, and returns a new map.
 */
package com.fenlefen.store.user;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.CertFactories;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User extends Identity
  {
  protected String password = null;

  protected final X509Certificate cert;

  protected String HA1;  
  
  public User(Entity entity, Entity certEntity, PasswordCipher cipher) throws EntityStoreException, GeneralSecurityException
    {
    super(entity);
    // The decrypted bytes become a String using the platform default charset.
    this.password = new String(cipher.decrypt(this.entity.getBinaryValue("password")));
    if (certEntity != null)
      {
      byte[] certData = certEntity.getBinaryValue("content");
      this.cert = (X509Certificate)CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(certData));
      }
    else
      {
      // Without a certificate entity the certificate stays null, and UserStore then leaves this
      // user out of its distinguished-name lookups.
      this.cert = null;
      }
    }

  public String getPassword()
    {
    return this.password;
    }

  public X509Certificate getCertificate()
    {
    return this.cert;
    }

  public String getHA1()
    {
    return HA1;
    }

  public void setHA1(String HA1)
    {
    this.HA1 = HA1;
    }
  
  public Map<String,List<IdentityAttribute>> getAttributes(Map<String, Group> groups) throws EntityStoreException
    {
    // Shallow copy: its lists are still the user's own until a group adds values under the same
    // name. Example: the user has role=[a] and a member group has role=[b]. The result holds
    // role=[a,b] in a fresh list, while the user's list stays [a].
    Map<String,List<IdentityAttribute>> allAttribs = new HashMap<String,List<IdentityAttribute>>(this.attributes);
    for (Map.Entry<String,Group> entry : groups.entrySet())
      {
      Group group = entry.getValue();
      if (group.isMember(getName()) && 
          group.getAttributeCount() > 0)
        {
        Map<String,List<IdentityAttribute>> groupAttribs = group.getAttributes();
        for (Map.Entry<String,List<IdentityAttribute>> attrib : groupAttribs.entrySet())
          {
          List<IdentityAttribute> list = allAttribs.get(attrib.getKey());
          if (null == list)
            {
            allAttribs.put(attrib.getKey(), new ArrayList<IdentityAttribute>(attrib.getValue()));
            }
          else
            {
            // copy so the user's and groups' own lists are left untouched
            list = new ArrayList<IdentityAttribute>(list);
            list.addAll(attrib.getValue());
            allAttribs.put(attrib.getKey(), list);
            }
          }
        }
      }
    return allAttribs;
    }
  }
