/*
 * Client-side environment that only builds in-memory model objects. createType returns a
 * ClientTypeImpl and createStore an initialised ClientStoreImpl, while load, save and
 * updateConfigValue throw UnsupportedOperationException. The remaining Environment methods, such
 * as createService and the registries, come from AbstractEnvironment.
 */
package com.fenlefen.kps.client;

import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.SaveFailure;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.AbstractEnvironment;

import java.util.Map;

public class ClientEnvironment extends AbstractEnvironment 
{
    @Override
    public void load() throws LoadFailure 
    {
      throw new UnsupportedOperationException("Not supported on client.");
    }

    @Override
    public void save() throws SaveFailure 
    {
      throw new UnsupportedOperationException("Not supported on client.");
    }

    @Override
    public Type createType(String identity, String description, Map<String, Object> properties) throws CreateObjectFailure 
    {
      return new ClientTypeImpl(identity, description, properties);
    }

    @Override
    public Store createStore(String storeImplId, String identity, String description, Type type, Map<String, Object> config) throws CreateObjectFailure 
    {
      Store store = new ClientStoreImpl(storeImplId);
      // The context is null. ClientStoreImpl ignores it, and its getContext throws, so a client
      // store never has a context.
      store.init(identity, description, type, config, null);
      return store;
    }

    @Override
    public void updateConfigValue(String storeId, String key, Object value)  throws SaveFailure 
    {
      // Because this throws, the sentinel update in Admin.reEncrypt can't complete against a
      // client environment.
      throw new UnsupportedOperationException("Not supported on client.");
    }

}
