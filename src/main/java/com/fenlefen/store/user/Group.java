package com.fenlefen.store.user;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A group of users with its own identity attributes. The entity's "members" field refers to the
 * member users; members that are not loaded users are not held.
 */
public class Group extends Identity
  {
  protected final Map<String,User> members = new HashMap<String,User>();

  public Group(Entity entity)
    {
    super(entity);
    }

  public Collection<ESPK> getMemberKeys()
    {
    return entity.getReferenceValues("members");
    }

  public void addMember(User user)
    {
    if (user != null)
      members.put(user.getName(), user);
    }

  public boolean isMember(String userName)
    {
    return members.containsKey(userName);
    }
  }
