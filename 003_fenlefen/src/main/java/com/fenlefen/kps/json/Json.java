/*
 * Reads and writes environments and object sets as JSON through one Jackson ObjectMapper that
 * honours JAXB annotations, and offers that mapper to JAX-RS as a context resolver. Loading an
 * environment parses an EnvironmentS and replays it into an Environment in a fixed order: types
 * first, then stores that look up their type by id, then aliases that look up stores. Loaded
 * objects and JSON-string property maps go through refine, which uses each property's PropertyImpl
 * to coerce the generic values Jackson produces into the required classes.
 */
package com.fenlefen.kps.json;

import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Environment;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.SaveFailure;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.PropertyImpl;
import com.fenlefen.kps.impl.TypeImpl;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class Json implements ContextResolver<ObjectMapper> {

   /**
    * Shared by every method. It is configured once in the constructor, and getContext returns it
    * whatever class is asked for.
    */
   private final ObjectMapper mapper;

   @Override
   public ObjectMapper getContext(Class<?> contextClass) {
      return mapper;
   }
   
   public Json() {
      this.mapper = new ObjectMapper();
      // The same JAXB introspector is set on both configs, so XmlType property order and
      // XmlRootElement names apply when reading and when writing.
      AnnotationIntrospector introspector = new JaxbAnnotationIntrospector();
      mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
      mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
   }

   /**
    * Any failure, whether in parsing or in creating types and stores, surfaces as LoadFailure
    * naming the file path. By then fromJson may already have cleared the environment and partly
    * refilled it.
    */
   public void load(File file, Environment env) throws LoadFailure {
      try {
         EnvironmentS e = (EnvironmentS)mapper.readValue(file, EnvironmentS.class);
         fromJson(e, env);
         
      } catch(Exception e) {
         throw new LoadFailure("Failed to load enviroment from file: " + file.getAbsolutePath(), e);
      }
   }
   
   public void save(File file, Environment env) throws SaveFailure {
      try {
         EnvironmentS e = new EnvironmentS(env);
         mapper.writeValue(file, e);
         
      } catch(Exception e) {
         throw new SaveFailure("Failed to save enviroment to file: " + file.getAbsolutePath(), e);
      }
   }

   /**
    * Replaces the environment's contents rather than merging into them. Stores are built after all
    * types because createStore resolves each typeId against env.getTypes().
    */
   public void fromJson(EnvironmentS e, Environment env) throws CreateObjectFailure {
      env.getTypes().clear();
      env.getStores().clear();
      env.getAliases().clear();
      
      for(TypeS type : e.types) {
         Type t = createType(env, type);
         env.addType(t);
      }
      for(StoreS store : e.stores) {
         Store s = createStore(env, env.getTypes(), store);
         env.getStores().put(s.getIdentity(), s);
      }
      for(AliasS alias : e.aliases) {
         // Aliases are resolved last, against stores already put by identity. An alias naming no
         // loaded store is put with a null value, which EnvironmentS skips on save.
         env.getAliases().put(alias.alias, env.getStores().get(alias.identity));
      }
   }

   /**
    * Each parsed object is refined in place against the given type, so one property the type does
    * not define fails the whole load.
    */
   public ObjectSetS loadObjects(File file, Type type) throws LoadFailure {
      try {
         ObjectSetS result = (ObjectSetS)mapper.readValue(file, ObjectSetS.class);
         for(Map<String, Object> object : result.objects) {
            refine(object, type);
         }
         return result;
         
      } catch(Exception e) {
         throw new LoadFailure("Failed to load objects from file: " + file.getAbsolutePath(), e);
      }
   }
   
   public void saveObjects(File file, ObjectSetS objectSet) throws SaveFailure {
      try {
         mapper.writeValue(file, objectSet);
         
      } catch(Exception e) {
         throw new SaveFailure("Failed to save objects to file: " + file.getAbsolutePath(), e);
      }
   }
   
   /**
    * Replaces every value in the map with its JSON text; fromJsonProperties reverses this. For
    * example, the Integer 5 becomes the string 5, and the String abc becomes abc wrapped in JSON
    * quotes.
    */
   public void toJsonProperties(Map<String, Object> object) {
      try {
         for(Map.Entry<String,Object> entrySet : object.entrySet()) {
            String value = mapper.writeValueAsString(entrySet.getValue());
            entrySet.setValue((Object)value);
         }
      } catch(Exception e) {
         throw new RuntimeException("Could not covert object to json: " + object, e);
      }
   }
   
   public String toJson(Object object) {
      try {
         return mapper.writeValueAsString(object);
      } catch(Exception e) {
         throw new RuntimeException("Could not covert object to json: " + object, e);
      }
   }
   
   /**
    * Each value must be a String of JSON text. It is parsed to a generic value and, when a type is
    * given, refined to the property's required class; with a null type the generic value is kept.
    * Any failure, including a property the type lacks, is wrapped in RuntimeException.
    */
   public void fromJsonProperties(Map<String, Object> object, Type type) {
      try {
         for(Map.Entry<String,Object> entrySet : object.entrySet()) {
            String value = (String)entrySet.getValue();
            Object result = (Object)mapper.readValue(value, Object.class);

            if(type != null) {
               String name = entrySet.getKey();
               // Property details come from TypeImpl, so a Type of any other class fails here with
               // ClassCastException.
               PropertyImpl pImpl = ((TypeImpl) type).getPropertiesImpls().get(name);
               if(pImpl == null) {
                  throw new Exception("Cannot find property type details for property: " + name 
                     + ", type: " + type.getIdentity());
               } else  {
                  if(Trace.isDebugEnabled()) {
                     Trace.debug("Converting/refining property: " + name + " with value: " + result + " to " + pImpl);
                  }
                  result = refine(result, pImpl);
               }
            }
            entrySet.setValue((Object)result);
         }
      } catch(Exception e) {
         throw new RuntimeException("Could not covert object from json: " + object, e);
      }
   }

   /**
    * The properties map is copied into a new HashMap before being handed to the environment.
    */
   private Type createType(Environment env, TypeS type) throws CreateObjectFailure {
      return env.createType(type.identity, type.description, new HashMap<String,Object>(type.properties));
   }

   private Store createStore(Environment env, Map<String, Type> types, StoreS storeS) throws CreateObjectFailure {

      Type type = types.get(storeS.typeId);
      return env.createStore(storeS.implId, storeS.identity, storeS.description, type, new HashMap<String,Object>(storeS.config));
   }
   
   /**
    * Every key must be a property of the type, or JsonMappingException ends the loop, leaving
    * earlier entries already converted. Converted values replace the originals through setValue in
    * the same map.
    */
   public void refine(Map<String, Object> object, Type type) throws ClassNotFoundException, CreateObjectFailure, JsonParseException, JsonMappingException, IOException {

      for(Map.Entry<String,Object> entrySet : object.entrySet()) {
         String name = entrySet.getKey();
         PropertyImpl property = ((TypeImpl) type).getPropertiesImpls().get(name);
         if(property == null) {
            throw new JsonMappingException("Cannot refine property with name: " + name 
                  + ", as this property is not defined in the type: " + type.getIdentity());
         } else {
            Object value = entrySet.getValue();
            if(Trace.isVerboseEnabled()) {
               Trace.verbose("Converting/refining property: " + name + " with value: " + value + " to " + property);
            }
            Object newValue = refine(value, property);
            entrySet.setValue(newValue);
         }
      }
   }

   private Object refine(Object object, PropertyImpl property) throws ClassNotFoundException, CreateObjectFailure, JsonParseException, JsonMappingException, IOException {

      Class<?> requiredClass = property.getRequiredClass();
      Class<?> requiredKeyClass = property.getRequiredKeyClass();
      Class<?> requiredValueClass = property.getRequiredValueClass();

      return refine(object, requiredClass, requiredKeyClass, requiredValueClass);
   }
   
   /**
    * Coerces one value. A value already of the required class is kept, and boxed numeric targets
    * are parsed from toString. Strings are round-tripped through Jackson into the required class,
    * and lists and maps are refined entry by entry. Example: a Jackson Integer 7 for a Long
    * property becomes Long 7 via the text 7; a Double 2.5 for an Integer property makes new
    * Integer with 2.5 throw NumberFormatException.
    */
   private Object refine(Object object, Class<?> requiredClass, Class<?> requiredKeyClass, Class<?> requiredValueClass) throws JsonParseException, JsonMappingException, IOException {
      
      Object result = object;
      // A null value fails here with NullPointerException.
      if(requiredClass.equals(object.getClass())) {
         //Nothing to do here
      } else if(requiredClass.getName().equals("java.lang.Integer")) {
         result = new Integer(result.toString());
      } else if(requiredClass.getName().equals("java.lang.Long")) {
         result = new Long(result.toString());
      } else if(requiredClass.getName().equals("java.lang.Float")) {
         result = new Float(result.toString());
      } else if(requiredClass.getName().equals("java.lang.Double") && result instanceof Number) {
         result = new Double(result.toString());
      } else if(requiredClass.getName().equals("java.lang.Byte")) {
         result = new Byte(result.toString());
      } else if(requiredClass.getName().equals("java.lang.Short")) {
         result = new Short(result.toString());
      } else if(result instanceof String) {
         // The string is written back out as a quoted JSON string and read as requiredClass, so
         // Jackson builds any type it can make from a JSON string.
         String jsonString = mapper.writeValueAsString(result);
         result = mapper.readValue(jsonString, requiredClass); 
      } else if(result instanceof List) {
         List resultList = (List)result;
         for(int i=0; i < resultList.size(); i++) {
            // Elements are refined in place against the value class; nested values get no key or
            // value class.
            resultList.set(i, refine(resultList.get(i), requiredValueClass, null, null));
         }
      } else if(result instanceof Map) {
         // X509Certificate values are left as they are
         if(!requiredClass.getName().equals("java.security.cert.X509Certificate")) {
            Map<?,?> resultMap = (Map)result;
            // A new map is built because refining can change the keys, which cannot be replaced in
            // place.
            Map temp = new HashMap(((Map)result).size());
            for(Map.Entry<?,?> entrySet : resultMap.entrySet()) {
               Object key = entrySet.getKey();
               Object value = entrySet.getValue();
               temp.put(refine(key, requiredKeyClass, null, null), refine(value, requiredValueClass, null, null));
            }
            result = temp;
         }
      } else {
         // Reached for non-String scalars, such as a Boolean, whose class differs from the
         // required one.
         throw new JsonMappingException("Can't convert from object of type: " + result.getClass().getName() 
               + " to " + requiredClass.getName());
      }
      return result;
   }
}
