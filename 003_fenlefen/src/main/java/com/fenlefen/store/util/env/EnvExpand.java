package com.fenlefen.store.util.env;

import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.el.SelectorString;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads a properties file and exposes its values under a global selector namespace
 * (env.* or system.*), so that policies can reference 'environment' values that may
 * differ between deployment machines.
 * 
 * Property values are themselves expanded with selector substitution as they are loaded,
 * and each value is also published as a system property under its prefixed key.
 */
public class EnvExpand {
	private final String prefix;
	private final File file;
	private final ExpandingProperties props = new ExpandingProperties();
	private final Map<String,Object> root = new HashMap<String,Object>();
	private final Dictionary dict = new Dictionary.MapAs(root);
	
	private static Collection<EnvExpand> instances = new ArrayList<EnvExpand>();
	
	static {
		// install global implicit system.* namespace
		instances.add(new EnvExpand("system", new File(Config.getSystemConf(), "system.properties")));	
		// install global implicit env.* namespace
		instances.add(new EnvExpand("env", new File(Config.getUserConf(), "envSettings.props")));
	}
	
	/**
	 * Clear and reload the env settings.
	 */
	public static void reload() {
		// Every bucket is emptied before any is reloaded, so no bucket is loaded while another
		// still holds its old values.
		for (EnvExpand bucket : instances)
			bucket.clear();
		for (EnvExpand bucket : instances)
			bucket.load();
	}
	public EnvExpand(String prefix, File file) {
		// The namespace is bound to the dictionary over root, and root is never replaced, only
		// cleared and refilled, so this one registration stays valid across reloads.
		SelectorString.addGlobalNamespace(prefix, dict);
		this.prefix = prefix;
		this.file = file;
		load();
	}
	
	private class ExpandingProperties extends Properties {
		@Override
		public Object put(Object keyObj, Object value) {            
			super.put(keyObj, value);
			String key = keyObj.toString();
			String[] components = key.split("[.]");
			
			Map<String,Object> m = root;
			// Keys may be written with or without the prefix: in the env bucket both "env.a.b" and
			// "a.b" are stored at root["a"]["b"] and published as "env.a.b".
			boolean hasPrefix = components[0].equals(prefix);
			String prefixedKey = hasPrefix ? key : prefix + "." + key;
			int i = (components.length > 0 && hasPrefix) ? 1 : 0;
			
			// walk (and create) the nested maps for the dotted key components
			for(; i<components.length-1; i++) {      
				Object o = m.get(components[i]);
				@SuppressWarnings("unchecked")
				Map<String,Object> c = o instanceof Map ? (Map<String,Object>)o : null;
				if(c==null) {
					c = new HashMap<String,Object>();
					m.put(components[i],c);
				}
				m = c;
			}
			
			
			if(value instanceof String) {
				// String values are expanded once, here at load time; the tree and the system
				// property get the substituted result.
				value = new SelectorString(value.toString(), String.class).substitute(Dictionary.empty);
			}
			Trace.verbose("set property " + prefixedKey + " to value " + value);
			
			// A null substitution result is still stored in the tree but is not published as a
			// system property.
			if (value != null) 
				com.fenlefen.system.Config.setProp(prefixedKey, value.toString());
			
			// Returns the previous leaf at this path in the nested maps, not the previous raw
			// property.
			return m.put(components[i], value);
		}
	}
	
	/**
	 * clear the store
	 */
	public void clear() {
		root.clear();
	}
	
	public void load() {
		try {
			// Clearing first means keys removed from the file vanish from the namespace, and a
			// missing file leaves the namespace empty.
			root.clear();
			if (file.exists()) {
				Trace.debug("Loading env properties from " + file.getCanonicalPath());			
				FileInputStream is = new FileInputStream(file);
				try {
					props.load(is);
				} finally {
					is.close();
				}
			} else {
				Trace.debug("No properties file, " + file.getCanonicalPath() +", to be loaded");			
			}
		} catch (IOException io) {
			// Read errors are only logged, so the namespace can be left empty or partly filled.
			Trace.error("Problem loading properties", io);
		}
	}

	/**
	 * @return true if no properties are loaded
	 */
	public boolean isEmpty() {
		return root.size() == 0;
	}
}
