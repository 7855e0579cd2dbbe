/*
 * Builds a multi-part key one name per get. Below the store's read-key length, get returns a child
 * dictionary one level deeper. At the final depth, get fills the key array back up the parent
 * chain and fetches the cached object with a KeyQuery.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.Dictionary;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.trace.Trace;

import java.util.Arrays;

class KPSDictionary implements Dictionary {
  // depth of the object = 1 -> 1st lookup
  final int depth;
  KPSDictionary parent;

  final Store store;

  String key;

  KPSDictionary(Store store) {
    this.depth = 1;
    this.store = store;
    Trace.debug("new root KPS dict");
  }

  KPSDictionary(Store store, KPSDictionary parent, String name) {
    this.parent = parent;
    this.depth = parent.depth + 1;
    this.key = name;
    this.store = store;
    Trace.debug("new child(" + this.depth + ") KPS dict");
  }

  /**
   * Each level writes its name into slot depth-1 and defers to its parent, and the root runs the
   * query. With a two-part read key, root.get("a") then child.get("b") queries ["a","b"].
   * ObjectNotFound gives null.
   */
  private Object lookup(String[] key, String name) {
    key[this.depth-1] = name;
    try {

      return (this.depth == 1)? store.getCached(new KeyQuery(store.getReadKey(), Arrays.asList(key))) :
          this.parent.lookup(key, this.key);
    } catch (ObjectNotFound onf) {
      return null;
    }
  }

  public Object get(String name) {
    // Without a store, every name resolves to null.
    if (store == null)
      return null;
    int max = store.getReadKey().size();
    if (max == this.depth)
      return lookup(new String[max], name);
    else return new KPSDictionary(this.store, this, name);
  }
}
