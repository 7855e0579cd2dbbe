/*
 * Loads users and groups from the entity store into in-memory maps and exposes them through static
 * methods backed by the last configured instance. configure must build users before groups,
 * because group membership is resolved by looking up member names in the users map. Users that
 * have a certificate are also indexed by the subject distinguished name, both as a Principal and
 * as its string form. unload clears the static instance.
 */
package com.fenlefen.store.user;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UserStore implements LoadableModule 
  { 
  /**
   * All four maps are rebuilt on each configure. The two distinguished-name maps hold only users
   * that have a certificate.
   */
  private Map<String,User> users = null;
  private Map<String,User> usersByStringDName = null;
  private Map<Principal,User> usersByPrincipalDName = null;
  private Map<String,Group> groups = null;
  
  private static UserStore instance;
  /**
   * Store errors are rethrown unchanged. Any other failure, such as a certificate parsing or
   * decryption error, is wrapped in an EntityStoreException. The instance is published only after
   * both steps succeed, so a failed configure leaves any earlier instance in place for the static
   * lookups.
   */
  public void configure (SolutionPack pack, Entity userStoreEntity) throws EntityStoreException
    { 
    try 
      {
      Trace.debug("UserStore.configure: Configuring");
      configureUsers(pack.getStore(), userStoreEntity, pack.getCipher());
      configureGroups(pack.getStore(), userStoreEntity);
      }    
    catch (EntityStoreException ese)
      {
      throw ese;
      }
    catch (Throwable e)
      {
      throw new EntityStoreException("Unexpected error - " + e.getLocalizedMessage(), e);
      }
    instance = this;
    }                   

  public void load(LoadableModule parent, String type)
    {
    }

  public void unload()
    {
    Trace.debug("unloading User Store");
    instance = null;
    }

  /**
   * Get the reference to all configured Users and their attributes.
   * @return Map
   */
  public static Map<String,User> getUsers()
    {
    return instance.users;
    }

  /**
   * Get the reference to all configured Groups and their attributes.
   * @return Map
   */
  public static Map<String,Group> getGroups()
    {
    return instance.groups;
    }    

  public static User getUser(String userName)
    {
    return instance.users.get(userName);
    }

  public static Group getGroup(String groupName)
    {
    return instance.groups.get(groupName);
    }

  /**
   * Tries the Principal key first and falls back to its string form. That way a Principal object
   * that is not equal to the certificate's subject, but prints the same text, still finds the
   * user.
   */
  public static User getUserByDname(Principal dname)
    {
    if (dname == null)
      return null;
    User user = instance.usersByPrincipalDName.get(dname);
    return user == null ? instance.usersByStringDName.get(dname.toString()) : user; 
    }

  /**
   * Each call replaces all three maps with new ones. Users are keyed by name, so a later user with
   * the same name replaces an earlier one; likewise, a later certificate with the same subject
   * replaces the earlier entry.
   */
  private void configureUsers(EntityStore es, Entity userStoreEntity, PasswordCipher cipher) throws EntityStoreException, GeneralSecurityException 
    {
    users = new HashMap<String,User>();
    usersByStringDName = new HashMap<String,User>();
    usersByPrincipalDName = new HashMap<Principal,User>();

    EntityType userEntityType = es.getTypeForName("User");
    EntityType identityAttributeEntityType = es.getTypeForName("IdentityAttribute");
    Collection<ESPK> userPks = es.listChildren(userStoreEntity.getPK(), userEntityType);

    for (ESPK pk : userPks)
      {
      Entity entity = es.getEntity(pk);

      ESPK certPK = entity.getReferenceValue("certificate");
      Entity certObj = null;
      // A missing reference and the store's null key both mean the user has no certificate.
      if (certPK != null && !certPK.equals(EntityStore.ES_NULL_PK))
        {
        certObj = es.getEntity(certPK);
        }
      
      User user = new User(entity, certObj, cipher);
      // Attribute children go through addAttribute, so an attribute equal to one already added
      // under that name is dropped.
      Collection<ESPK> identityAttribs =  es.listChildren(entity.getPK(), identityAttributeEntityType);
      for (ESPK uapk : identityAttribs)
        {
        Entity attribEntity = es.getEntity(uapk);
        user.addAttribute(attribEntity.getStringValue("name"),
                          new IdentityAttribute(attribEntity));
        }
      Trace.debug("UserStore.configure: Add user to cache. Name=" +user.getName());
      users.put(user.getName(), user);

      if (user.getCertificate() != null)
        {
        Principal dname = user.getCertificate().getSubjectDN();
        usersByPrincipalDName.put(dname, user);
        usersByStringDName.put(dname.toString(), user);
        }
      }
    }

  private void configureGroups (EntityStore es, Entity userStoreEntity) throws EntityStoreException 
    { 
    groups = new HashMap<String,Group>();

    EntityType groupEntityType = es.getTypeForName("Group");
    EntityType identityAttributeEntityType = es.getTypeForName("IdentityAttribute");
    Collection<ESPK> groupPks = es.listChildren(userStoreEntity.getPK(), groupEntityType);

    for (ESPK pk : groupPks)
      {
      Entity entity = es.getEntity(pk);
      Group group = new Group(entity);
      Collection<ESPK> memberKeys = group.getMemberKeys();
      for (ESPK memberPK : memberKeys)
        {
        // Null member keys are skipped. Members are resolved by name through the users map, so
        // configureUsers must already have run.
        if (!EntityStore.ES_NULL_PK.equals(memberPK))
          {
          Entity memberEntity = es.getEntity(memberPK);
          group.addMember(this.users.get(memberEntity.getStringValue("name")));
          }
        }
      Collection<ESPK> identityAttribs = es.listChildren(entity.getPK(), identityAttributeEntityType);
      for (ESPK uapk : identityAttribs)
        {
        Entity attribEntity = es.getEntity(uapk);
        group.addAttribute(attribEntity.getStringValue("name"),
                           new IdentityAttribute(attribEntity));
        }

      Trace.debug("UserStore.configure: Add group to cache. Name=" +group.getName());
      // Groups are keyed by name, so a later group with the same name replaces the earlier one.
      groups.put(group.getName(), group);
      }
    }
  }
