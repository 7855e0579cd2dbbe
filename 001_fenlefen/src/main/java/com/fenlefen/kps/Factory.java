/*
 * Builds types and stores and reports every failure as a CreateObjectFailure. createType sets the
 * properties after construction. createStore validates the store id, loads the implementation
 * class by name and calls init before it hands the store back.
 */
package com.fenlefen.kps;

import com.fenlefen.kps.impl.TypeImpl;
import com.fenlefen.kps.impl.Validator;

import java.util.Map;

/*
 * This class is used to create the initial Type and Store objects.
 */
public class Factory {
		
	public static Type createType(String identity, String description, Map<String, Object> properties) throws CreateObjectFailure {
		try {
			TypeImpl result = new TypeImpl(identity, description);
			result.setProperties(properties);
			return result;
		} catch (BadId e) {
			throw new CreateObjectFailure("Failed to create type: " + identity, e);
		}		
	}
	
	public static Store createStore(String storeImplId, String identity, String description, Type type, Map<String, Object> config, Context context) throws CreateObjectFailure {
		try {
			Validator.validateStoreId(identity);
			// The named class needs a public no-argument constructor. Validation, loading, cast
			// and init failures are all wrapped in a CreateObjectFailure whose message names the
			// implementation class.
			Store result = (Store)(Class.forName(storeImplId)).newInstance();
			result.init(identity, description, type, config, context);
			return result;
		} catch (Exception e) {
			throw new CreateObjectFailure("Failed to create store: " + storeImplId, e);
		}	
	}	
}
