/*
 * Wraps a string-keyed map of environment settings that is handed to stores and processors. The
 * password constructors also put a PasswordCipher into it under "passwordCipher".
 */
package com.fenlefen.kps;

import com.fenlefen.common.crypto.PasswordCipher;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/*
 * This class is used carry enviromental configuration.
 */
public class Context {
	private Map<String, Object> context;		

	public Context(Map<String, Object> context) {
		// The given map is used as it is, and no cipher entry is added.
		this.context = context;
	}
	
	public Context() {
		// Delegates to the password constructor, so this context also gets a passwordCipher entry.
		this("");
	}

	public Context(String password) {
		context = new HashMap<String, Object>();
		setPasswordCipher(password);
	}
	
	// shallow copy of the source's map
	public Context(Context src) {
		context = new HashMap<String, Object>(src.get());
	}

	public Map<String, Object> get() {
		return context;
	}

	public void setPasswordCipher(String password) {
		try {
			context.put("passwordCipher", new PasswordCipher(password));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Could not create a password cipher", e);
		}
	}
}
