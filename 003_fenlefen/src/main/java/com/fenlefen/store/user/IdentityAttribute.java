/*
 * Holds one named, typed attribute value. The value is kept as plain text unless the type is
 * Encrypted in any letter case, in which case only cipher text is kept. Values come either from a
 * store entity, whose encrypted field is read as stored, or from raw strings, which are encrypted
 * here with the service's password cipher. getValue and equals decrypt with that same cipher on
 * every call.
 */
package com.fenlefen.store.user;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.Arrays;

public class IdentityAttribute
  {
  private final Entity entity;
  private String name = null;
  private String type = null;
  private String value = null;
  private byte [] encryptedValue = null;

  public IdentityAttribute(Entity entity)
    {
    this.entity = entity;
    this.name = this.entity.getStringValue("name");
    this.type = this.entity.getStringValue("type");
    this.value = this.entity.getStringValue("value");
    // For encrypted types, the plain value field is read from the entity as well, but getValue
    // ignores it. A read failure is logged and leaves the cipher text null, which getValue then
    // turns into an empty string.
    if (isEncrpyted())
      {
      try
        {
        this.encryptedValue = this.entity.getEncryptedValue("encryptedValue");
        }
      catch (EntityStoreException e)
        {
        Trace.debug("Unable to get the encrypted IdentityAttribute value");
        Trace.error(e);
        }
      }
    }

  public IdentityAttribute(String name, String type, String value)
    {
    this.entity = null;
    this.name = name;
    this.type = type;
    // If encryption fails, both the plain value and the cipher text stay null, so getValue returns
    // an empty string for this attribute.
    if (isEncrpyted())
      {
      try
        {
        PasswordCipher cipher = Service.getInstance().getPasswordCipher();
        this.encryptedValue = cipher.encrypt(value.getBytes("utf-8"));
        }
      catch (Exception e)
        {
        Trace.debug("Unable to encrypt the IdentityAttribute value");
        Trace.error(e);
        }
      }
    else
      {
      this.value = value;
      }
    }

  public String getName()
    {
    return this.name;
    }

  public String getType()
    {
    return this.type;
    }

  public String getValue()
    {
    if (isEncrpyted())
      {
      try
        {
        if (null == this.encryptedValue)
          return "";

        PasswordCipher cipher = Service.getInstance().getPasswordCipher();
        byte[] decrypted = cipher.decrypt(this.encryptedValue);
        return new String(decrypted, "utf-8");
        }
      catch (Exception e)
        {
        Trace.debug("Unable to decrypt the IdentityAttribute value, setting to empty");
        Trace.error(e);
        return "";
        }
      }
    else
      return this.value;
    }

  /**
   * Name and type must match exactly, with case mattering here, unlike in isEncrpyted. For plain
   * types, both values must be null or equal. For encrypted types, both cipher texts are decrypted
   * and the bytes compared; a missing cipher text or a decryption error counts as not equal.
   */
  public boolean equals(Object o)
    {
    IdentityAttribute i = (IdentityAttribute)o;
    if (!this.name.equals(i.name) ||
        !this.type.equals(i.type))
      return false;
    
    if (!isEncrpyted())
      {
      return (this.value == null && i.value == null) ||
             (this.value != null && i.value != null && this.value.equals(i.value)); 
      }
    if (null == this.encryptedValue ||
        null == i.encryptedValue)
      return false;

    try
      {
      PasswordCipher cipher = Service.getInstance().getPasswordCipher();
      byte[] decrypted1 = cipher.decrypt(this.encryptedValue);
      byte[] decrypted2 = cipher.decrypt(i.encryptedValue);
      if (false == Arrays.equals(decrypted1, decrypted2))
        return false;
      else
        return true;
      }
    catch (Exception e)
      {
      Trace.debug("Unable to decrypt the IdentityAttribute value");
      Trace.error(e);
      }
    return false;
    }

  protected boolean isEncrpyted()
    {
    return (null != this.type && 0 == this.type.compareToIgnoreCase("Encrypted"));
    }
  }
