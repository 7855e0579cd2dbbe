package com.fenlefen.kps.processorImpl;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.kps.AbstractProcessor;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.Type;
import com.fenlefen.trace.Trace;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encrypts the properties listed under config "secureProperties" before create and update, and
 * decrypts them after read, using the "passwordCipher" held in the context.
 */
public class SecureProcessor extends AbstractProcessor {
	
	/**
	 * Processor configuration, including the list of secure properties.
	 */
	@SuppressWarnings("unused")
	private Map<String, Object> config;

	@SuppressWarnings("unused")
	private Context context;

	
	
	/**
	 * Action is either ENCRYPT or DECRYPT 
	 */
	private static enum Action { ENCRYPT, DECRYPT }
	
	
	@Override
	public void init(Map<String, Object> config, Context context) {
		this.config = config;
		this.context = context;
	}
	
	/**
	 * Pre-creates encrypt the secure fields. This assumes that secure fields are already created and present in the Map.
	 * 
	 * @param type Name of the type
	 * @param object Map where key is the field and Object is its value.
	 */
	@Override
	public void preCreate(Type type, Map<String, Object> object) {
		process(Action.ENCRYPT, object);
	}
	
	/**
	 * Post reads decrypt the secure fields.
	 * 
	 * @param type Name of the type
	 * @param object Map where key is the field and Object is its value.
	 */
	@Override
	public void postRead(Type type, Map<String, Object> object) {
		process(Action.DECRYPT, object);
	}
	
	/**
	 * Post reads in secure mode leave the secure fields as they are stored.
	 * 
	 * @param type Name of the type
	 * @param object Map where key is the field and Object is its value.
	 */
	@SuppressWarnings("unused")
	public void postReadSecureMode(Type type, Map<String, Object> object) {
	}
	
	/**
	 * Pre-updates encrypt the secure fields. This assumes that secure fields are already created and present in the Map.
	 * 
	 * @param type Name of the type
	 * @param object Map where key is the field and Object is its value.
	 */
	@Override
	public void preUpdate(Type type, Map<String, Object> object) {
		process(Action.ENCRYPT, object);
	}
	
	private void process(Action action, Map<String, Object> object) {
		// With no cipher in the context, encrypting configured secureProperties fails the
		// operation; on read only an error is traced.
		PasswordCipher passwordCipher = (PasswordCipher) context.get().get("passwordCipher");	// System Password cipher
		if(passwordCipher != null) {
			@SuppressWarnings("unchecked")
			List<String> secureProperties = (List<String>) config.get("secureProperties");			
			if(secureProperties == null) {
				return;
			}
			for(String property : secureProperties) {
				Object value = object.get(property);
				// Null values are left as they are; only String values are converted.
				if(value != null) {
					try {
						if(value instanceof String) {
							//We currently support String only.
							String result = null;
							String svalue = (String) value;
							if(action == Action.ENCRYPT) {
								// Encrypted bytes are Base64-encoded so the stored value stays a
								// String. DECRYPT undoes this in reverse order: Base64-decode,
								// then decrypt.
								byte[] bytes = svalue.getBytes();
								result = Encoder.encode(passwordCipher.encrypt(bytes));
							} else {
								//Decrypt
								result = new String(passwordCipher.decrypt(Decoder.decode(svalue)));
							}
							object.put(property, new String(result));
						} else {
							// This is wrapped by the catch below, so callers see "Problem securing
							// property" with this message as the cause.
							throw new RuntimeException("Can not secure properties of type: " + value.getClass().getName() + ". Must be of type java.lang.String");
						}
					} catch(Exception e) {
						// The first failure stops processing. Properties handled before it stay
						// converted in the map.
						throw new RuntimeException("Problem securing property: " + property, e);
					}
				}
			}
		} else {
			Trace.error("Password Cipher has not been set. Cannot secure data.");
			if(action == Action.ENCRYPT && !getSecureProperties().isEmpty()) {
				throw new RuntimeException("Password Cipher has not been set. Cannot secure data.");
			}
		}
	}
	
	/**
	 * Returns a new set each call. It is empty when no secure properties are configured.
	 */
	public Set<String> getSecureProperties() {
		Set<String> result = new HashSet<String>();
		@SuppressWarnings("unchecked")
		List<String> secureProperties = (List<String>) config.get("secureProperties");
		if(secureProperties != null && secureProperties.size() > 0) {
			result.addAll(secureProperties);
		}
		return result;
	}
}
