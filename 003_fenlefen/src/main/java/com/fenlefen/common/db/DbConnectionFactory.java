/*
 * Builds a new, uncached DbConnection for a database entity. It picks a single shared pool or a
 * per-user connection from the entity's password type and username.
 */
package com.fenlefen.common.db;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.security.GeneralSecurityException;
import java.sql.SQLException;

public class DbConnectionFactory 
{

	public static enum PasswordType {entered, wildcard}; 

	public static DbConnection createDbConnection(Entity e, PasswordCipher cipher) throws GeneralSecurityException, SQLException, EntityStoreException {
		// valueOf accepts only the exact names entered and wildcard. Any other string makes it
		// throw IllegalArgumentException.
		PasswordType passwordType = PasswordType.valueOf(e.getStringValue("passwordType"));
		WildcardedString usernameWild = new WildcardedString(e.getStringValue("username"));
		if (passwordType != PasswordType.wildcard && !usernameWild.containsWildcards())
			return new DbConnection(e, cipher);
		return new DbConnectionPerUser(e, cipher);	
	}
}
