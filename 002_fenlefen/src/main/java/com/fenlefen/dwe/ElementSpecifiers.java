package com.fenlefen.dwe;

import com.fenlefen.common.crypto.CryptoConstants;
import com.fenlefen.common.xml.ElementSpecifier;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.util.HashSet;
import java.util.Set;

/**
 * A class that is responsible to maintain a collection of {@link ElementSpecifier}s
 * configured in the entity store.
 */

public class ElementSpecifiers implements LoadableModule
{
  /**
   * Set by load and cleared by unload, so getSpecifiers throws NullPointerException outside that
   * window.
   */
  private static ElementSpecifiers onlyInstance;

  private Set<ElementSpecifier> specifiers = new HashSet<ElementSpecifier>();

  /**
   * Obtains the present {@link ElementSpecifier}s
   * configured in the entity store.
   *
   * @return A collection of element specifiers.
   */
  public static Iterable<ElementSpecifier> getSpecifiers()
  {
    // Returns the live set rather than a copy, so its contents change when configure runs again.
    return onlyInstance.specifiers;
  }

  @Override
  public void load(LoadableModule parent, String type)
  {
    onlyInstance = this;
  }

  @Override
  public void unload()
  {
    onlyInstance = null;
  }

  @Override
  public void configure(ConfigContext pack, Entity o) throws
                                                      EntityStoreException
  {
    EntityStore es = pack.getStore();
    // Cleared first so reconfiguring replaces the previous specifiers instead of adding to them.
    specifiers.clear();
    EntityType t = es.getTypeForName("ElementSpecifier");
    for (ESPK epk : es.findChildren(o.getPK(), null, t))
    {
      Entity entity = es.getEntity(epk);
      // By default every element is marked as an element node to be protected
      String encType = entity.getStringValue("encryptNodeType");
      // A null or empty value falls back to element encryption.
      if (encType == null || encType.equals(""))
      {
        encType = CryptoConstants.EncryptNodeType.element.toString();
      }

      // valueOf throws IllegalArgumentException if encType names no EncryptNodeType constant,
      // which aborts configuration.
      ElementSpecifier specifier = new ElementSpecifier(
                                          entity.getStringValue("namespace"),
                                          entity.getStringValue("name"),
                                          entity.getIntegerValue("index"),
                                          CryptoConstants.EncryptNodeType.valueOf(encType));

      specifiers.add(specifier);
    }
  }
}
