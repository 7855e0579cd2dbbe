package com.fenlefen.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.Field;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Detects infinite loops in cases like this:
 * <pre>
 * [FilterCircuit] - start -> [Filter] - failure-> [FilterCircuit] - start -> ...
 * </pre>
 * or the longer case
 * <pre>
 * [FilterCircuit] - start -> [Filter] - fault -> [FilterCircuit] - start -> ...
 * </pre>
 *
 */
public class CircuitCycleDetector {
    /**A data structure containing diagnostic information about a cycle*/
    public static class CycleException extends Exception {
        /**
         * Entity whose reference field closes the cycle.
         */
        Entity e;
        ESPK reference;
        Field f;
        
        /**
         * Creates a new exception specifying the location in the circuit that was detected
         * to be in a cycle.
         * @param e entity where the cycle has been detected
         * @param ref the fire location that is now cycling
         * @param f the field of e pointing back to ref
         */
        public CycleException(Entity e, ESPK ref, Field f){
            this.e = e;
            this.reference = ref;
            this.f = f;
        }
        
        /**
         * Cycles with the same entity key, reference and field are equal, so findCycles reports a
         * cycle reached from several seeds only once.
         */
        public boolean equals(Object other){
            if(other == null)
                return false;
            CycleException oce = (CycleException)other;
            return e.getPK().equals(oce.e.getPK()) &&
                    reference.equals(oce.reference) &&
                    f.equals(oce.f);
        }
        
        public Entity getEntity() { return e; }
        public ESPK getReference() { return reference; }
        
        public int hashCode(){
            // Combines hashes of the entity key, the reference and the field name.
            return e.getPK().hashCode() | reference.hashCode() | f.getName().hashCode();
        }
    }
    
    private EntityStore es;
    private ShorthandKeyFinder skf;
    private int traceLevel = 3;
    
    /**
     * Creates a detector for the given entity store.
     * @param es entity store to analyse
     * @param traceLevel how much to log about the alghorithm progress. 5 logs at debug level, anything else at info level.
     */
    public CircuitCycleDetector(EntityStore es, int traceLevel){
        this.es = es;
        this.skf = new ShorthandKeyFinder(es);
        this.traceLevel = traceLevel;
    }
    
    /**
     * Main entry point to the analysis
     * @return the cycles detected
     * @throws com.fenlefen.es.EntityStoreException
     */
    public Set<CycleException> findCycles() throws EntityStoreException {
        Set<CycleException> cycles = new HashSet<CycleException>();
        
        Set<Entity> circuits = new HashSet<Entity>();
        // Seeds are top-level circuits plus circuits nested at any depth under a CircuitContainer.
        // The set merges any overlap.
        circuits.addAll(skf.getEntities("/[FilterCircuit]"));
        circuits.addAll(skf.getEntities("/[CircuitContainer]**/[FilterCircuit]"));
        
        report("Analysing circuits for cycles...");
        report("Found the following "+circuits.size()+" seed circuits:");
        
        // We sort all PKs
        SortedSet<PortableESPK> ppks = new TreeSet<PortableESPK>();
        // Maps each sorted portable key back to its entity, so seeds are reported and analysed in
        // key order rather than HashSet order.
        Map<PortableESPK, Entity> map = new HashMap<PortableESPK, Entity>();
        
        for (Entity e:circuits) {
            PortableESPK ppk = PortableESPK.toPortableKey(es, e.getPK());
            
            ppks.add(ppk);
            map.put(ppk, e);
        }
        
        for(PortableESPK ppk:ppks){
            report("  "+ppk.toShorthandString());
        }
        
        report("Analysing:");
        // Each seed starts with an empty visiting set. The first cycle found aborts that seed's
        // walk, so a seed adds at most one cycle.
        for (PortableESPK ppk:ppks) {
            Entity c;
            
            c = map.get(ppk);
            
            // Do the analysis - constructing the contents
            try { visitAllFilters(new HashSet<ESPK>(), map.get(ppk)); }
            catch (CircuitCycleDetector.CycleException ce) {
                if(!cycles.contains(ce)) {
                    cycles.add(ce);
                    String s = "Seed Circuit: ["+c.getStringValue("name")+"]  "+
                            "Cycle detected at ESPK:["+ce.e.getPK()+"] " +
                            "GUI:["+pretty(ce.e.getPK())+"] - field ["+ce.f.getName()+"] "+
                            "points back to ["+pretty(ce.reference)+"]";
                    report(s);
                }
            }
        }
        
        report("Found "+cycles.size()+" cycles.");
        return cycles;
    }
    
    /**
     * Convert an ESPK into a shorthand representation
     * @param pk
     * @return string representation
     */
    private String pretty(ESPK pk){
        return PortableESPK.toPortableKey(es, pk).terse();
    }
    
    /**
     * Explores a path following the success, failure, start and fault links.
     * @param circuits the circuits currently being visited
     * @param e the starting point instance
     * @throws com.fenlefen.es.EntityStoreException
     */
    private void visitAlongPath(Set<ESPK> circuits, Entity e) throws EntityStoreException, CycleException {
        // A circuit's key is on the visiting set only while its start and fault chains are walked.
        // It is removed afterwards, so a later sibling path reaching the same circuit is not taken
        // for a cycle.
        if(e.getType().getName().equals("FilterCircuit")){
            circuits.add(e.getPK());
            ESPK start = e.getReferenceValue("start");
            if(!isNull(start))
                visitAlongPath(circuits, es.getEntity(start));
            
            // Follow the fault node chain:
            ESPK fault = e.getReferenceValue("fault");
            if(!isNull(fault))
                visitAlongPath(circuits, es.getEntity(fault));
            
            circuits.remove(e.getPK());
        }else{
            List<Field> fs = e.getReferenceFields();
            ESPK pass = null;
            ESPK fail = null;
            for (Field f:fs) {
                
                // Nodal attachments are followed after the other references,
                // rather than through a nested visitAllFilters call.
                if (f.getName().equals("successNode")) {
                    pass = f.getReference();
                } else if (f.getName().equals("failureNode")) {
                    fail = f.getReference();
                } else { // for other attachments, find circuits and walk them...
                    // Circuit references other than success and failure are checked against the
                    // circuits still being walked. A hit means this path leads back into one of
                    // them.
                    if (f.getType().getRefType().equals("FilterCircuit")) {
                        
                        // Deal with multivalue fields by looping
                        for(ESPK pk:f.getRefs()){
                            // Both Java null and ES_NULL_PK count as an empty reference.
                            if(isNull(pk))
                                continue;
                            
                            if(circuits.contains(pk)){
                                throw new CycleException(e, pk, f);
                            }
                            
                            visitAlongPath(circuits, es.getEntity(pk));
                        }
                    }
                }
            }
            // Success, then failure, are followed only after every other reference of this filter.
            if (!isNull(pass))
                visitAlongPath(circuits, es.getEntity(pass));
            
            if (!isNull(fail))
                visitAlongPath(circuits, es.getEntity(fail));
        }
    }
    
    /**
     * Explores all filters below a given filter ignoring chain runtime behaviour
     * @param circuits the circuits currently being visited
     * @param e the starting point instance
     * @throws com.fenlefen.es.EntityStoreException
     */
    private void visitAllFilters(Set<ESPK> circuits, Entity e) throws EntityStoreException, CycleException {
        // Visits every filter under the circuit whatever its chain links, then follows each
        // referenced circuit along its paths.
        if(e.getType().getName().equals("FilterCircuit")){
            circuits.add(e.getPK());
            
            // Every Filter descendant of the circuit, at any depth.
            Collection <Entity> filters = skf.getEntities(e.getPK(), "[Filter]**");
            for(Entity c:filters)
                visitAllFilters(circuits, c);
            
            circuits.remove(e.getPK());
        }else{
            List<Field> fs = e.getReferenceFields();
            for (Field f:fs) {
                if (f.getType().getRefType().equals("FilterCircuit")){
                    for(ESPK pk:f.getRefs()){
                        if(isNull(pk))
                            continue;
                        
                        if(circuits.contains(pk)){
                            throw new CycleException(e, pk, f);
                        }
                        
                        visitAlongPath(circuits, es.getEntity(pk));
                    }
                }
            }
        }
    }
    
    /**
     * Tests an ESPK for null
     * @param pk
     * @return
     */
    private boolean isNull(ESPK pk){
        // Treats ES_NULL_PK the same as Java null.
        return pk == null || EntityStore.ES_NULL_PK.equals(pk);
    }
    
    /**
     * Reports on the algorithm outcomes
     * @param log
     */
    private void report(String log){
        // The empty else binds to the inner if, so the outer else pairs with the level test. Level
        // 5 logs only when debug is enabled, and every other level logs at info.
        if(traceLevel == 5)
            if(Trace.isDebugEnabled())
                Trace.debug(log);
            else;
        else
            Trace.info(log);
    }
    
    public static void main(String[] args) {
        // Expects the entity store URL as the first argument.
        String esURL = args[0];
        
        try{
            EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(esURL);
            es.connect(esURL, new Properties());
            
            CircuitCycleDetector ccd = new CircuitCycleDetector(es, 3);
            // The returned set is discarded. Cycles appear only in the trace output.
            ccd.findCycles();
            es.disconnect();
            
        } catch (EntityStoreException ese){
            System.err.println(ese);
        }
    }
}
