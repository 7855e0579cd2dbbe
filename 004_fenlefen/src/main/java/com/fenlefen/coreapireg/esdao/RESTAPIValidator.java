/*
 * Provides static checks used before API entities are saved: name rules, duplicate names, paths
 * and tags, path syntax, and selector text. The duplicate checks read child entities from the
 * entity store or go through the DAO. getEntitiesForType throws when a parent has no children of
 * the requested type, so isDuplicatePath checks the child count before calling it.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.common.util.TagUtils;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

public class RESTAPIValidator {

  private static final String URL_PREFIX = "uriprefix";
  private static final String URL_METHOD_TYPE = "httpMethod";

  /**
   * For example, "42" and "+5" give false, while "-42" and "abc" give true, because the parse
   * check is skipped for names that start with "-".
   */
  public static boolean isValidName(String name) {
    // Cannot accept numbers for unique names which would make it an index.
    if (!name.startsWith("-")) {
      try {
        Integer.parseInt(name);
        return false;
      } catch (NumberFormatException e) {
      }
    }
    return true;
  }

  public static boolean isDuplicateName(RESTAPIESDAO dao, String name) 
      throws EntityStoreException {
    return null != dao.getRESTAPI(name);
  }

  /**
   * Paths and HTTP methods must match exactly as strings; path parameters are not treated as
   * equivalent here.
   */
  public static boolean isDuplicatePath(EntityStore es, String path, String method, ESPK parent)
      throws EntityStoreException {
    Collection<ESPK> groups = es.listChildren(parent, es.getTypeForName("XMLFirewall"));
    if (groups.size() > 0) {
      Collection<ESPK> childPks = getEntitiesForType(es, parent, "XMLFirewall");
      for (ESPK pk : childPks) {
        Entity firewallEntity = es.getEntity(pk);
        String prefix = firewallEntity.getStringValue(URL_PREFIX);
        String httpMethod = firewallEntity.getStringValue(URL_METHOD_TYPE);
        if (prefix.equals(path) && httpMethod.equals(method)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * For example, "a/b" and "/a//b" are invalid, and "/a/b" is valid.
   */
  public static boolean isInvalidPath(String path) {
    return (!path.startsWith("/") || Pattern.compile("/{2,}").matcher(path).find());
  }
  
  public static boolean isDuplicateTag(RESTAPIESDAO dao, ESPK parentPK, String tagName)
      throws EntityStoreException {
    // A null key or ES_NULL_PK means there is no stored parent yet, so there cannot be a duplicate
    // tag.
    if ((null != parentPK && !EntityStore.ES_NULL_PK.equals(parentPK))) {
      Entity e = dao.getStore().getEntity(parentPK);
      Map<String, RESTAPITag> tags = dao.getTags(e);
      return tags.containsKey(tagName);
    }
    return false;
  }
  
  public static boolean isValidTag(RESTAPITag tag) {
    if (!TagUtils.isValidTagPart(tag.getName())) {
      return false;
    }
    
    return TagUtils.isValidTagValues(Arrays.asList(tag.getValues()));
  }

  /**
   * Looks only at the first '{' and the first '}'; for example, "${a}" gives true, but "}${a}"
   * gives false because its first '}' comes before its first '{'.
   */
  public static boolean isSelector(String text) {
    int startPos = text.indexOf('{');
    int endPos = text.indexOf('}');

    return ((text.contains("${") && startPos != -1 && endPos != -1 && startPos < endPos));
  }

  /**
   * Throws an EntityStoreException instead of returning an empty collection when there are no
   * children of that type.
   */
  public static Collection<ESPK> getEntitiesForType(EntityStore store, ESPK key, String typeName) 
      throws EntityStoreException {
    EntityType groupType = store.getTypeForName(typeName);
    Collection<ESPK> groups = store.listChildren(key, groupType);
    if (groups.size() <= 0) {
      throw new EntityStoreException("Cannot load entities, no entity of type " + typeName + " exist under " + key);
    }
    return groups;
  }

}
