/*
 * Records the ElementSpecifier child entities of a configured entity in a set, which is reachable
 * statically through the instance registered by load. Configure rebuilds the set from the store on
 * each call, and unload clears the static reference.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.crypt.CryptoConstants;
import com.fenlefen.common.xml.ElementSpecifier;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.precipitate.SolutionPack;

import java.util.HashSet;
import java.util.Set;

/**
 * loadable module to track ElementSpecifier entities provided by a solution pack
 */
public class ElementSpecifiers implements LoadableModule {
    /**
     * This field is set by load and cleared by unload; getSpecifiers requires load to have run and
     * unload not yet.
     */
    private static ElementSpecifiers onlyInstance;
    private Set<ElementSpecifier> specifiers = new HashSet<>();
    
    public static Iterable<ElementSpecifier> getSpecifiers() { return onlyInstance.specifiers; }

    public void load(LoadableModule parent, String id) { onlyInstance=this; }
    public void unload() { onlyInstance = null; }

    public void configure(SolutionPack pack, Entity e) throws EntityStoreException {
        EntityStore es = pack.getStore();
        // Clearing first makes each configure replace the previous specifiers rather than add to
        // them.
        specifiers.clear();
        EntityType t = es.getTypeForName("ElementSpecifier");
        for (ESPK epk : es.findChildren(e.getPK(), null, t)) {
            Entity entity = es.getEntity(epk);
            String encType = entity.getStringValue("encryptNodeType");
            // A missing or empty node type falls back to element.
            if (encType == null || encType.equals("")) {
                // attribute absent: default to element
                encType = CryptoConstants.EncryptNodeType.element.toString();
            }
            // valueOf throws IllegalArgumentException when the stored type is not an exact
            // EncryptNodeType constant name.
            ElementSpecifier specifier = new ElementSpecifier(entity.getStringValue("namespace"), entity.getStringValue("name"), entity.getIntegerValue("index"), CryptoConstants.EncryptNodeType.valueOf(encType));
            // Because the collection is a set, specifiers that compare equal are kept once.
            specifiers.add(specifier);
        }
    }
}
