/*
 * Native module whose configure step only delegates to NativeModule and reads nothing more from
 * the entity.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

public class URIHandler extends NativeModule
{
    public void configure(SolutionPack pack,Entity e) throws EntityStoreException
    {
        super.configure(pack,e);

    }
}
