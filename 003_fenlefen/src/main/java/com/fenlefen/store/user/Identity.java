/*
 * Wraps a store entity as a named identity and holds its attributes in a map from attribute name
 * to a list of values. The typed add methods turn each value into an IdentityAttribute with a type
 * tag and a string form. addAttribute skips a value that is equal to one already in the list. The
 * string views read each value back through IdentityAttribute.getValue, so values of the encrypted
 * type come back decrypted.
 */
package com.fenlefen.store.user;

import com.fenlefen.es.Entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Identity 
  {
  protected final Entity entity;
  protected String name = null;
  /**
   * Created empty and never replaced. getAttributes hands out this map directly, so callers that
   * change the returned map change this identity.
   */
  protected final Map<String,List<IdentityAttribute>> attributes = new HashMap<String,List<IdentityAttribute>>();

  public Identity(Entity entity)
    {
    this.entity = entity;
    this.name = this.entity.getStringValue("name");
    }  

  public String getName()
    {
    return name;
    }

  /**
   * Return the Entity for this identity.
   * @return Entity
   */
  public Entity getEntity()
    {
    return entity;
    }

  /**
   * Return the number of attributes this identity has.
   * @return int count
   */
  public int getAttributeCount()
    {
    // Counts distinct attribute names, not values: a name with three values counts once.
    if (null == attributes)
      return 0;

    return attributes.size();
    }

  public Map<String,List<IdentityAttribute>> getAttributes()
    {
    return attributes;
    }


  public List<IdentityAttribute> getAttributeValues(String attributeName)
    {
    return attributes.get(attributeName);
    }

  /**
   * Returns null, not an empty map, when there are no attributes. Otherwise each name maps to a
   * new list holding the string forms of its values.
   */
  public Map<String, List<String>> getAttributesAsStrings()
    {
    Map<String,List<String>> stringAttributes = null;
    if (null != attributes &&
        attributes.size() > 0)
      {
      stringAttributes = new HashMap<String, List<String>>();
      
      for (Map.Entry<String,List<IdentityAttribute>> attribute : attributes.entrySet())
        {
        List<String>  strings = getAttributeValuesAsStrings(attribute.getKey());
        if (null != strings)
          stringAttributes.put(attribute.getKey(), strings);
        }
      }

    return stringAttributes;
    }

  /**
   * Returns null when the name is unknown, and a new list with one string per value when the name
   * is present.
   */
  public ArrayList<String>getAttributeValuesAsStrings(String attributeName)
    {
    ArrayList<String> stringAttribs = null;
    List<IdentityAttribute> attribs = attributes.get(attributeName);
    if (null != attribs)
      {
      stringAttribs = new ArrayList<String>();
      Iterator itr = attribs.iterator();
      while (itr.hasNext())
        {
        IdentityAttribute i = (IdentityAttribute) itr.next();
        stringAttribs.add(i.getValue());
        }
      }
    return stringAttribs;

    }

  public void addAttribute(String attributeName, IdentityAttribute attribute)
    {
    List<IdentityAttribute> values = attributes.get(attributeName);
    if (values == null)
      {
      values = new ArrayList<IdentityAttribute>();
      attributes.put(attributeName, values);
      }
    // The duplicate check uses IdentityAttribute.equals, which compares name, type and value, and
    // decrypts encrypted values to compare them.
    if (!values.contains(attribute))
      values.add(attribute);
    }

  public void addStringAttribute(String attributeName, String attributeValue)
    {
    this.addAttribute(attributeName, new IdentityAttribute(attributeName, "string", attributeValue));
    }

  public void addBooleanAttribute(String attributeName, boolean attributeValue)
    {
    this.addAttribute(attributeName, new IdentityAttribute(attributeName, "boolean", Boolean.toString(attributeValue)));
    }

  public void addEncryptedAttribute(String attributeName, byte[] attributeValue)
    {
    // The bytes become a UTF-8 string here and are encrypted inside the IdentityAttribute
    // constructor, because that constructor treats the encrypted type tag as encrypted.
    this.addAttribute(attributeName, new IdentityAttribute(attributeName, "encrypted", new String(attributeValue, StandardCharsets.UTF_8)));
    }

  public void addIntegerAttribute(String attributeName, int attributeValue)
    {
    this.addAttribute(attributeName, new IdentityAttribute(attributeName, "integer", Integer.toString(attributeValue)));
    }

  public void addLongAttribute(String attributeName, long attributeValue)
    {
    this.addAttribute(attributeName, new IdentityAttribute(attributeName, "long", Long.toString(attributeValue)));
    }
  }
