package com.fenlefen.persistence;

import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.trace.Trace;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps public fields and accessor methods annotated with StorageField to and from a key/value
 * store. The stored type must carry StorageObject, since storageInfo is read without a null check.
 */
public class Storage<StoredType> {
  /**
   * Converters are created fresh on each call, so each needs a public no-argument constructor.
   * Failures are rethrown unchecked.
   */
  protected static <T> T createInstance(Class<T> clazz) {
    try {
      return clazz.newInstance();
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Strips the first matching prefix and lowercases the next letter: getFooBar and setFooBar both
   * give fooBar, and isActive gives active. A bare get, set or is throws an index exception.
   */
  private String attrNameFromMethod(Method m) {
    String name = m.getName();
      
    for(String prefix : new String[] { "get", "set", "is" }) {
      if(name.startsWith(prefix)) {
        StringBuilder sb = new StringBuilder();
        sb.append(Character.toLowerCase(name.charAt(prefix.length())));
        sb.append(name.substring(prefix.length() + 1, name.length()));
        return sb.toString();
      }
    }
    throw new RuntimeException("ldap setter/getter method does not meet naming criteria");
  }
  
  // Callback used when writing fields to storage: sets or
  // removes the value stored under the given key.
  protected static interface ModifyFieldHandler {
    public void set(String key, Object value);
    public void remove(String key);
  }
  
  protected final Class<StoredType> type;
  private StorageObject storageInfo;
  
  protected Storage(Class<StoredType> type) {
    this.type = type;
    storageInfo = type.getAnnotation(StorageObject.class);
  }
  
  // Convert the value from the user's representation to the
  // storage/KPS representation.
  private Object fromJava(StoredType parent, StorageField note, Object javaValue) {
    // A null result makes fieldsFromJava remove the key, so a converter that returns null clears
    // the stored value.
    if(note != null && note.modify())
      return createInstance(note.fromJava()).convert(parent, javaValue);
    return null;
  }
  
  // Pull out the field from the kps-like key/values map. Then
  // convert it from the storage representation to the user's
  // domain model representation.
  private Object fromStorage(StoredType parent, AccessibleObject bit, Map<String, Object> values, String defaultAttrName
      ,Class<? extends Annotation> tag) {
    StorageField note = bit.getAnnotation(StorageField.class);
    
    // If we are splitting up user and auth objects, and this did not
    // have a matching annotation, we will ignore it.
    if(storageInfo.splitStore() && bit.getAnnotation(tag) == null)
      return null;
    
    // Any null result leaves the target member untouched in fieldsFromStorage.
    if(note == null || values == null || !note.read())
      return null;
    String attrName = (!note.value().equals("")) ? note.value() : defaultAttrName;
    Object val = values.get(attrName);
    if(val == null)
      return null;
    try {
      // A converter failure is logged and treated as a missing value, so one bad attribute does
      // not stop the rest from loading.
      return createInstance(note.fromStorage()).convert(parent, val);
    } catch(Exception e) {
      Trace.error(e);
    }
    return null;
  }
  
  protected void fieldsFromJava(StoredType o, ModifyFieldHandler setCallback, Class<? extends Annotation> persistBackend) {
    try {
      Class<?> type = o.getClass();
      
      // getFields and getMethods see only public members, inherited ones included.
      for(Field f : type.getFields()) {
        StorageField note = f.getAnnotation(StorageField.class);

        // If we are splitting up user and auth objects, and this did not
        // have a matching annotation, we will ignore it.
        if(storageInfo.splitStore() && f.getAnnotation(persistBackend) == null)
          continue;
        
        if(note == null || !note.modify()) continue;
        String fieldName = (!note.value().equals("")) ? note.value() : f.getName();
        Object storageValue = fromJava(o, note, f.get(o));
        if(storageValue == null) {
          setCallback.remove(fieldName);
        } else {
          setCallback.set(fieldName, storageValue);
        }
      }
      
      // Only getters are written out. A StorageField on a setter is ignored here but used by
      // fieldsFromStorage.
      for(Method m : type.getMethods()) {
        if(m.getName().startsWith("get") || m.getName().startsWith("is")) {
          StorageField note = m.getAnnotation(StorageField.class);

          // If we are splitting up user and auth objects, and this did not
          // have a matching annotation, we will ignore it.
          if(note == null || (storageInfo.splitStore() && m.getAnnotation(persistBackend) == null))
            continue;
          
          if(!note.modify()) continue;
          String fieldName = (!note.value().equals("")) ? note.value() : attrNameFromMethod(m);
          Object storageValue = fromJava(o, note, m.invoke(o));
          if(storageValue == null) {
            setCallback.remove(fieldName);
          } else {
            setCallback.set(fieldName, storageValue);
          }
        }
      }
    } catch(IllegalAccessException iae) {
      throw new RuntimeException(iae);
    } catch(InvocationTargetException ite) {
      throw new RuntimeException(ite);
    }
  }
  
  protected void fieldsFromStorage(StoredType o, Map<String, Object> values, Class<? extends Annotation> tag) {
    Class<?> type = o.getClass();
    
    try {
      for(Field f : type.getFields()) {
        Object newValue = fromStorage(o, f, values, f.getName(), tag);
        // Null keeps the existing value, so keys absent from values do not clear members.
        if(newValue != null)
          f.set(o, newValue);
      }
      
      for(Method m : type.getMethods()) {
        if(m.getName().startsWith("set")) {
          Object newValue = fromStorage(o, m, values, attrNameFromMethod(m), tag);
          if(newValue != null)
            m.invoke(o, newValue);
        }
      }
    } catch(IllegalAccessException iae) {
      throw new RuntimeException(iae);
    } catch(InvocationTargetException ite) {
      throw new RuntimeException(ite);
    }
  }
  
  /**
   * Lists the attribute names looked up for tag, fields first, then setters.
   */
  public String[] storageAttrs(Class<? extends Annotation> tag) {
    List<String> attrs = new ArrayList<String>();
    storageAttrs(tag, attrs);
    return attrs.toArray(new String[attrs.size()]);
  }

  public void storageAttrs(Class<? extends Annotation> tag, List<String> addTo) {
    for(Field f : type.getFields()) {
      StorageField note = f.getAnnotation(StorageField.class);
      if(note == null || !note.read())
        continue;
      
      // If we are splitting up user and auth objects, and this did not
      // have a matching annotation, we will ignore it.
      if(storageInfo.splitStore() && f.getAnnotation(tag) == null)
        continue;
      
      addTo.add(!note.value().equals("") ? note.value() : f.getName());
    }
    
    for(Method m : type.getMethods()) {
      // Method attributes come from setters, matching what fieldsFromStorage reads. Unlike fields,
      // read() is not consulted here.
      if(!m.getName().startsWith("set"))
        continue;
      
      // If we are splitting up user and auth objects, and this did not
      // have a matching annotation, we will ignore it.
      if(storageInfo.splitStore() && m.getAnnotation(tag) == null)
        continue;
      
      StorageField note = m.getAnnotation(StorageField.class);
      if(note == null) continue;
      
      addTo.add(!note.value().equals("") ? note.value() : attrNameFromMethod(m));
    }
  }
}
