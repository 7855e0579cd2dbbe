/*
 * Keeps a static registry of solution packs keyed by pack ID, which init fills from the *.spar
 * files found in each given directory, giving each pack its own cache from the factory.
 * getInstalledPack maps the reserved ID "[local]-0-[local]" to the caller's own pack and looks up
 * any other ID in the registry. findBoundCircuitFromActivationFilter uses that lookup to turn an
 * entity's solutionpack and circuitPK fields into a bound circuit. ESPKCoercion reads the same
 * registry to resolve pack-qualified entity keys, so init has to run before those lookups can find
 * any installed pack.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.BoundCircuit;
import com.fenlefen.common.util.Glob;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.CacheFactory;
import com.fenlefen.precipitate.JarFileSolutionPack;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolutionPackModule implements LoadableModule {
    /**
     * Converts String selector values to entity primary keys. All instances compare equal and
     * share one hash code whatever their local context, so a set or map of coercions holds at most
     * one of them.
     */
    public static class ESPKCoercion implements SelectorCoercion<ESPK> {
        public ESPKCoercion(ConfigContext configcontext) {
            local = null;
            setLocal(configcontext);
        }

        // A key prefixed with "<pack id>:" is resolved in that installed pack, otherwise in the local context.
        public ESPK convert(Object obj, Class<ESPK> type) {
            try {
                String full = obj.toString();
                int colonLoc = full.indexOf(":");
                // Only the text before the first colon picks the pack, e.g. "p1:a:b" looks in pack
                // "p1", while the full string, prefix included, goes to getEntity. The registry
                // entry is cast to ConfigContext, and an unknown ID gives null here, which fails
                // on the next line and is rethrown wrapped.
                ConfigContext configcontext = colonLoc != -1 ? (ConfigContext)SolutionPackModule.packs.get(full.substring(0, colonLoc)) : local;
                return configcontext.getEntity(obj.toString()).getPK();
            }
            catch(Exception exception) {
                throw new RuntimeException(exception);
            }
        }

        public boolean canConvertFrom(Class<?> type) {
            return java.lang.String.class.isAssignableFrom(type);
        }

        public int hashCode() {
            return ESPKCoercion.class.hashCode();
        }

        public boolean equals(Object obj) {
            return obj instanceof ESPKCoercion;
        }

        public void setLocal(ConfigContext configcontext) {
            local = configcontext;
        }

        private ConfigContext local;
    }


    public SolutionPackModule() {
    }

    /**
     * Returns a new list with the given pack first, when non-null, followed by every registered
     * pack in HashMap order.
     */
    public static Collection<SolutionPack> getInstalledPacks(SolutionPack solutionpack) {
        List<SolutionPack> packList = new ArrayList<>();
        if(solutionpack != null)
            packList.add(solutionpack);
        packList.addAll(packs.values());
        return packList;
    }

    public static void init(CacheFactory cachefactory, File paths[]) throws EntityStoreException, IOException {
        for(int dirIndex = 0; dirIndex < paths.length; dirIndex++) {
            Trace.debug((new StringBuilder()).append("search ").append(paths[dirIndex].getCanonicalPath()).append(" for solution packs").toString());
            String pattern = (new StringBuilder()).append(paths[dirIndex].getCanonicalPath()).append("/*.spar").toString();
            File packFiles[] = Glob.list(pattern);
            for(int fileIndex = 0; fileIndex < packFiles.length; fileIndex++) {
                SolutionPack solutionpack = new JarFileSolutionPack(packFiles[fileIndex], cachefactory.getNewCache());
                // A later file whose ID is already present replaces the earlier entry.
                packs.put(solutionpack.getID(), solutionpack);
            }

        }

    }

    /**
     * Load, unload and configure do nothing, because all state lives in the static registry that
     * init fills.
     */
    public void load(LoadableModule loadablemodule, String entityType) {
    }

    public void unload() {
    }

    public void configure(ConfigContext configcontext, Entity entity) throws EntityStoreException {
    }

    public static BoundCircuit findBoundCircuitFromActivationFilter(Entity entity, SolutionPack solutionpack) {
        String spid = entity.getStringValue("solutionpack");
        SolutionPack pack = getInstalledPack(spid, solutionpack);
        if(pack == null)
            Trace.error((new StringBuilder()).append("Couldn't locate soln pack: '").append(spid).append("'").toString());
        return pack != null ? pack.getBoundCircuit(entity.getStringValue("circuitPK")) : null;
    }

    /**
     * Returns null when the ID is neither the reserved local ID nor registered; a null solpack
     * throws NullPointerException.
     */
    public static SolutionPack getInstalledPack(String solpack, SolutionPack solutionpack) {
        if(solpack.equals("[local]-0-[local]"))
            return solutionpack;
        else
            return packs.get(solpack);
    }

    private static final Map<String, SolutionPack> packs = new HashMap<>();

}
