/*
 * Supplies one Jackson ObjectMapper to JAX-RS and also converts JSON files and strings to and from
 * the model and object maps. Loading a model reads a ModelS and rebuilds types, then stores, which
 * look up their type, then aliases, which look up their store. Values that Jackson parses come
 * back as generic classes such as Integer, Double, List or Map. refine then converts them to the
 * classes named by each property's PropertyImpl. toJsonProperties and fromJsonProperties turn each
 * property value into its own JSON string and back.
 */
package com.fenlefen.kps.json;

import com.fenlefen.kps.Context;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.Model;
import com.fenlefen.kps.SaveFailure;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.PropertyImpl;
import com.fenlefen.kps.impl.TypeImpl;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

@Provider
@Produces("application/json")
public class Json implements ContextResolver<ObjectMapper> {
    /**
     * One mapper serves every method and every getContext request; its configuration is set once
     * in the constructor.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
    
    public Json() {
        // The JAXB introspector makes the XmlType and XmlRootElement annotations on the S classes
        // control field names and order.
        AnnotationIntrospector introspector = new JaxbAnnotationIntrospector();
        mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
        mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
    }

    /**
     * Any failure, including a CreateObjectFailure from fromJson, is wrapped in a LoadFailure
     * naming the file.
     */
    public void load(File file, Context context, Model model) throws LoadFailure {
        try {
            ModelS m = mapper.readValue(file, ModelS.class);
            fromJson(context, m, model);
        } catch (Exception e) {
            throw new LoadFailure("Failed to load enviroment from file: " + file.getAbsolutePath(), e);
        }
    }

    public void save(File file, Model model) throws SaveFailure {
        try {
            mapper.writeValue(file, new ModelS(model));
        } catch (Exception e) {
            throw new SaveFailure("Failed to save enviroment to file: " + file.getAbsolutePath(), e);
        }
    }

    public CredentialsS loadCredentials(File file) throws LoadFailure {
        try {
            return mapper.readValue(file, CredentialsS.class);
        } catch (Exception e) {
            throw new LoadFailure("Failed to load credentials from file: " + file.getAbsolutePath(), e);
        }
    }
    
    public void save(File file, CredentialsS c) throws SaveFailure {
      try {
        mapper.writeValue(file, c);
      } catch(Exception e) {
        throw new SaveFailure("Failed to save credentials to file: " + file.getAbsolutePath(), e);
      }
    }

    /**
     * Types are added first because createStore looks types up through model.getTypes(). Stores
     * come before aliases because each alias is resolved through model.getStores().
     */
    public void fromJson(Context context, ModelS modelS, Model model) throws CreateObjectFailure {
        model.clear();
        for (TypeS type : modelS.types) {
            Type t = createType(type);
            model.addType(t);
        }

        for (StoreS store : modelS.stores) {
            Store s = createStore(context, model.getTypes(), store);
            model.getStores().put(s.getIdentity(), s);
        }

        for (AliasS alias : modelS.aliases) {
            model.getAliases().put(alias.alias, model.getStores().get(alias.identity));
        }
    }    
    
    /**
     * Each parsed object is refined in place against type, so a property the type does not define
     * ends the load with a LoadFailure.
     */
    public ObjectSetS loadObjects(File file, Type type) throws LoadFailure {
        try {
            ObjectSetS result = mapper.readValue(file, ObjectSetS.class);
            for(Map<String, Object> object : result.objects) {
            	refine(object, type);
            }	
            return result;
        } catch (Exception e) {
            throw new LoadFailure("Failed to load objects from file: " + file.getAbsolutePath(), e);
        }
    }
    
    /**
     * Read once when the class loads, so changing the system property later has no effect.
     */
    private final static boolean prettyPrint
    = Boolean.parseBoolean(System.getProperty("PRETTY_PRINT_KPS", "true"));

    public void saveObjects(File file, ObjectSetS objectSet) throws SaveFailure {
    	Writer out = null;
        try {
            // The UTF-8 writer and generator are built by hand, rather than through
            // mapper.writeValue(File), so the generator can be given the pretty printer.
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            JsonFactory fac = new JsonFactory();
            //Enable/Disable pretty print via the system property PRETTY_PRINT_KPS, e.g. -DPRETTY_PRINT_KPS=false
            //Note: only a value of true (the default) enables pretty print, any other value disables it.
            JsonGenerator gen = fac.createJsonGenerator(out);
            Trace.verbose("Pretty print? "+prettyPrint);
            if (prettyPrint) gen.useDefaultPrettyPrinter();
            mapper.writeValue(gen, objectSet);
        } catch (Exception e) {
            throw new SaveFailure("Failed to save objects to file: " + file.getAbsolutePath(), e);
        } finally {
        	// The writer is closed whether writing succeeded or not, and a failure to close is
        	// also reported as a SaveFailure.
        	try{
	        	if (out != null) {
	        		out.close();	  			
	        	}
        	}catch(IOException ex){
        		throw new SaveFailure("Failed to save objects to file: " + file.getAbsolutePath(), ex);
        	}
        }
    }
    
    /**
     * Replaces each value in place with its JSON text. For example, the string abc becomes "abc"
     * with quotes, and null becomes the text null, which fromJsonProperties maps back to null.
     */
    public void toJsonProperties(Map<String, Object> object) {
        try {
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                String value = mapper.writeValueAsString(entry.getValue());
                entry.setValue(value);
            }               
        } catch (Exception e) {
            throw new RuntimeException("Could not convert object to json: " + object, e);
        }
    }
    
    public String toJson(Object object) {
        try {
           return mapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new RuntimeException("Could not convert object to json: " + object, e);
        }
    }    

    /**
     * The reverse of toJsonProperties: every value must be a String. The text null becomes null;
     * anything else is parsed and, when type is given, converted by refine. For example, "42" on a
     * Long property parses to Integer 42 and is refined to Long 42. type must be a TypeImpl with
     * its properties set.
     */
    public void fromJsonProperties(Map<String, Object> object, Type type) {
        try {
            for (Map.Entry<String, Object> entry : object.entrySet()) {
           		String value = (String)entry.getValue();
           		if (!value.equals("null")) {
           			Object result = mapper.readValue(value, Object.class);
           			if (type != null) { 
	           			String name = entry.getKey();	           			
	           			PropertyImpl pImpl = ((TypeImpl)type).getPropertiesImpls().get(name);
				       	if (pImpl == null) {
				       		throw new Exception("Cannot find property type details for property: " + name + ", type: " + type.getIdentity());
				       	} else {
				       		if (Trace.getLevel() >= 6) {
				       			Trace.trace("Converting/refining property: " + name + " with value: " + result + " to " + pImpl, 6);
				       		}
				       		result = refine(result, pImpl);
				       	}
           			}
           			entry.setValue(result);
           		} else {
           			entry.setValue(null);
           		}
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not convert object from json: " + object, e);
        }
    }    
    
    @SuppressWarnings("unchecked")
    public Map<String, Object> fromJson(String jsonObject, Type type) {
        try {  
           Map<String, Object> result = (Map<String, Object>) mapper.readValue(jsonObject, Object.class);
           refine(result, type);
           return result;
        } catch (Exception e) {
            throw new RuntimeException("Could not convert object from json: " + jsonObject, e);
        }
    }    
    
    private Type createType(TypeS type) throws CreateObjectFailure {
        // The property map is copied into a new HashMap before it is handed to Factory.
        return Factory.createType(type.identity, type.description, new HashMap<String, Object>(type.properties));
    }    
    
    private Store createStore(Context context, Map<String, Type> types, StoreS storeS) throws CreateObjectFailure {
        // The store's type comes from the types already built, so fromJson must add types before
        // stores.
        Type type = types.get(storeS.typeId);
        return Factory.createStore(storeS.implId, storeS.identity, storeS.description, type, new HashMap<String, Object>(storeS.config), context);
    }      
    
    /**
     * Converts values in place with setValue. A key the type does not define throws before its
     * value is touched, although entries visited earlier stay converted.
     */
    public void refine(Map<String, Object> object, Type type) throws IllegalArgumentException {
    	for(Map.Entry<String, Object> entry : object.entrySet()) {
    		String name = entry.getKey();
       	PropertyImpl property = ((TypeImpl)type).getPropertiesImpls().get(name);
       	if (property == null) {
       		throw new IllegalArgumentException("Cannot refine property with name: " + name + ", as this property is not defined in the type: " + type.getIdentity());
       	} else {
       		Object value = entry.getValue();
       		if (Trace.getLevel() >= 6) {
        			Trace.trace("Converting/refining property: " + name + " with value: " + value + " to " + property, 6);
        	}
       		Object newValue = refine(value, property);
       		entry.setValue(newValue);       		
       	}
    	}
    }
    
    private Object refine(Object object, PropertyImpl property) throws IllegalArgumentException {
    	Class<?> requiredClass = property.getRequiredClass();
		Class<?> requiredKeyClass = property.getRequiredKeyClass();
		Class<?> requiredValueClass = property.getRequiredValueClass();
		return refine(object, requiredClass, requiredKeyClass, requiredValueClass);
    }
    
    /**
     * Null returns null, and a value already of exactly the required class is returned unchanged.
     * Basic classes are built by parsing toString(). For example, Integer 5 for a Long property
     * gives new Long("5"), while Double 1.5 for an Integer property throws NumberFormatException.
     * Boolean gives true only for "true" in any case.
     */
    public Object refine(Object object, Class<?> requiredClass, Class<?> requiredKeyClass, Class<?> requiredValueClass) throws IllegalArgumentException {
      Object result = object;
   	  if (object == null) {
   		  return null;
   	  } else if (!requiredClass.equals(object.getClass())) {
   		  if (requiredClass.getName().equals("java.lang.String")) {
   			  result = result.toString();
   		  } else if (requiredClass.getName().equals("java.lang.Integer")) {
   			  result = new Integer(result.toString());
   		  } else if (requiredClass.getName().equals("java.lang.Long")) {
   			  result = new Long(result.toString());
   		  } else if (requiredClass.getName().equals("java.lang.Double")) {
   			  result = new Double(result.toString());
   		  } else if (requiredClass.getName().equals("java.lang.Byte")) {
   			  result = new Byte(result.toString());
   		  } else if (requiredClass.getName().equals("java.lang.Short")) {
   			  result = new Short(result.toString());
   		  } else if (requiredClass.getName().equals("java.lang.Boolean")) {
   			  result = new Boolean(result.toString());
   		  } else if (result instanceof List) {   			  
   			  List resultList = (List)result;
   			  for(int i=0; i< resultList.size(); i++) {
   				  // List elements are replaced in place, each converted to the value class.
   				  resultList.set(i, refine(resultList.get(i), requiredValueClass, null, null));
   			  }
   		  } else if (result instanceof Map) {
   			  Map<?,?> resultMap = (Map<?,?>)result;
   			  // Maps are rebuilt instead of changed in place, because keys can change. For
   			  // example, the JSON key "3" on a Map<java.lang.Integer,...> property becomes Integer
   			  // 3.
   			  Map temp = new HashMap(((Map)result).size());
   			  for(Map.Entry<?,?> entry : resultMap.entrySet()) {
   				  Object key = entry.getKey();
   				  Object value = entry.getValue();
   				  temp.put(refine(key, requiredKeyClass, null, null),  refine(value, requiredValueClass, null, null));
   			  }
   			  result = temp;
   		  } else {
   			  // Anything else, such as a String supplied for a List property, cannot be converted.
   			  throw new IllegalArgumentException("Can't convert from object of type: " + result.getClass().getName() + " to " + requiredClass.getName());
   		  }
   	  }
   	  return result;
    }
}
