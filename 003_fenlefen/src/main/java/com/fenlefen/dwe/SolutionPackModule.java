/*
 * Keeps a static registry of solution packs found as .spar files on disk, keyed by pack ID, and
 * resolves pack names and entity keys against it. init fills the registry, and getInstalledPacks
 * and getInstalledPack read it, with the local pack passed in by the caller rather than read from
 * the map. ESPKCoercion lets selector strings name an entity, optionally prefixed by a pack ID and
 * a colon. The LoadableModule methods do nothing.
 */
package com.fenlefen.dwe;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.BoundCircuit;
import com.fenlefen.precipitate.CacheFactory;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.system.Glob;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolutionPackModule implements LoadableModule
{
  /**
   * Shared by every caller and every ESPKCoercion; a later pack with the same ID replaces an
   * earlier one during init.
   */
  private static final Map<String, SolutionPack> packs = new HashMap<String, SolutionPack>();

  public static Collection<SolutionPack> getInstalledPacks(SolutionPack localPack)
  {
    List<SolutionPack> l = new ArrayList<SolutionPack>();
    // The local pack goes first, so refresh loads and configures it before the disk packs, whose
    // order after that follows the map and is unspecified.
    if (localPack != null)
    {
      l.add(localPack);
    }
    l.addAll(packs.values());
    return l;
  }

  public static void init(CacheFactory factory, File[] paths) throws EntityStoreException, IOException
  {
    for (File dir : paths)
    {
      Trace.debug("search " + dir.getCanonicalPath() + " for solution packs");
      // Only files ending in .spar directly inside each directory are matched.
      String pattern = dir.getCanonicalPath() + "/*.spar";
      for (File f : Glob.list(pattern))
      {
        SolutionPack pack = new SolutionPack(f, factory.getNewCache());
        packs.put(pack.getID(), pack);
      }
    }
  }
  
  /*
  * converts a string to an ESPK, looking it up in the solution pack named
  * before the first colon, or in the local pack if there is none
  */
  public static class ESPKCoercion implements SelectorCoercion<ESPK>
  {
    private SolutionPack local;

    public ESPK convert(Object o, Class<ESPK> type)
    {
      try
      {
        String full = o.toString();
        int colonLoc = full.indexOf(":");
        // For "sp1:x" the prefix "sp1" picks the pack from the map, and with no colon the local
        // pack is used; the full string, prefix included, is then looked up. An unknown prefix
        // gives a null pack, and the resulting exception is rethrown unchecked.
        SolutionPack pack = colonLoc == -1 ? local : packs.get(full.substring(0, colonLoc));
        return pack.skf.getEntity(o.toString()).getPK();        
      }
      catch(Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }

    public boolean canConvertFrom(Class<?> c)
    {
      return String.class.isAssignableFrom(c);
    }
    
    /**
     * Every ESPKCoercion equals every other regardless of its local pack, so the hash is a
     * per-class constant to match.
     */
    public int hashCode()
    {
      return ESPKCoercion.class.hashCode();
    }
    
    public boolean equals(Object other)
    {
      return other instanceof ESPKCoercion;
    }
    
    public ESPKCoercion(SolutionPack local)
    {
      setLocal(local);
    }
    
    public void setLocal(SolutionPack local)
    {
      this.local = local;
    }
  }


  
  public static BoundCircuit findBoundCircuitFromActivationFilter(Entity e, SolutionPack localPack) 
  {
    String spid = e.getStringValue("solutionpack");
    SolutionPack pack = getInstalledPack(spid, localPack);
    if(pack == null) {
      Trace.error("Couldn't locate soln pack: '"+spid+"'");
    }
    // Returns null, after logging, when the pack named by the entity's solutionpack field is not
    // installed.
    return pack != null ? pack.getBoundCircuit(e.getStringValue("circuitPK")) : null;
  }

  public void unload()
  {
  }

  public void load(LoadableModule module, String string)
  {
  }

  public void configure(SolutionPack pack, Entity e) throws EntityStoreException
  {
  }

  public static SolutionPack getInstalledPack(String solpack, SolutionPack localPack)
  {
    // The fixed name selects the caller's local pack; any other name is looked up in the registry
    // and gives null if absent.
    return solpack.equals("[local]-0-[local]") ? localPack : packs.get(solpack);
  }
}
