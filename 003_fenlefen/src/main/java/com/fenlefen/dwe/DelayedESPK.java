/*
 * Holds an entity key that is either fixed or still an environment expansion string. The expansion
 * is resolved against a Dictionary at substitute time. The static helpers convert whole
 * collections in both directions through Functional.map.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.Dictionary;
import com.fenlefen.common.util.Functional;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.ESPK;
import com.fenlefen.store.util.env.EnvExpandEntity;

public class DelayedESPK {
    private SelectorString<ESPK> delayed;
    private ESPK immediate;
    public DelayedESPK(ESPK maybeDelayed) { 
        // A non-null expansion string means the key must be resolved later; exactly one of delayed
        // and immediate is set.
        String wildcard = EnvExpandEntity.getExpansionString(maybeDelayed);
        if (wildcard!=null) delayed  = new SelectorString(wildcard,ESPK.class);
        else immediate = maybeDelayed;
    }
    /**
     * This constructor always defers, so substitute will always consult the dictionary.
     */
    public DelayedESPK(String wildcard) { delayed  = new SelectorString(wildcard,ESPK.class); }

    public ESPK substitute( Dictionary d ) {
        // A fixed key ignores the dictionary and returns the same ESPK each time.
        return (immediate==null) ? delayed.substitute(d) : immediate;
    }

    public static Iterable<DelayedESPK> map( Iterable<ESPK> from ) {
        return Functional.map( from, DelayedESPK.class , new Functional.Apply<ESPK,DelayedESPK>() {
            @Override
            public DelayedESPK apply(ESPK from) {
                return new DelayedESPK(from);
            }
        });
    }

    /**
     * dict is captured by the mapper, so each element is substituted against this one dictionary.
     */
    public static Iterable<ESPK> substituteAll( Iterable<DelayedESPK> delayed, final Dictionary dict ) {
        return Functional.map( delayed , ESPK.class , new Functional.Apply<DelayedESPK,ESPK>() {
            @Override
            public ESPK apply(DelayedESPK from) {
                return from.substitute(dict);
            }
        });
    }
}
