package com.fenlefen.common.db;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.security.GeneralSecurityException;
import java.sql.SQLException;

public class DbConnectionFactory {
	
	public enum PasswordType{entered,wildcard}
	
	/**
	 * 
	 * @param e Entity The data configuration
	 * @param cipher Password cipher
	 * @param globalDatasource Can be used to pass in external choices for one DB vs multiuser
	 * @return A basic connection, or a per user connection when wildcard credentials are configured
	 * @throws GeneralSecurityException Password decryption issues
	 * @throws SQLException DB layer issues
	 * @throws EntityStoreException Entity Store issues
	 */
	public static DbConnection createDbConnection(Entity e,PasswordCipher cipher,boolean globalDatasource) throws GeneralSecurityException, SQLException, EntityStoreException{
		
    	// A global data source is always basic, even when the credentials contain wildcards; they
    	// are then resolved against an empty dictionary.
    	if (globalDatasource)
    		return new DbConnectionBasic(e,cipher);
    	else {
    		//see if it exposes wildcards, and required user specific infra
	        PasswordType passwordType=DbConnectionFactory.PasswordType.valueOf(e.getStringValue("passwordType"));
	        WildcardedString usernameWild=new WildcardedString(e.getStringValue("username"));
	    	// Either a wildcard password or a wildcarded username selects the per-user pool;
	    	// DbConnectionPerUser repeats this check and throws if neither holds.
	    	if (passwordType==PasswordType.wildcard || usernameWild.containsWildcards())
	    		return new DbConnectionPerUser(e,cipher);
	    	else
	    		return new DbConnectionBasic(e,cipher);
	    		
	    }
    }
	
	
}
