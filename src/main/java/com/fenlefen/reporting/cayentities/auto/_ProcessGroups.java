/*
 * Maps one row to a Cayenne data object: a name attribute and a read-only processess relationship,
 * both kept in the generic property store under the keys the constants hold.
 */
package com.fenlefen.reporting.cayentities.auto;

import com.fenlefen.reporting.cayentities.Processes;

import java.util.List;

import org.apache.cayenne.CayenneDataObject;

/**
 * Persistent class of the process_groups table: a gateway group and its processes.
 */
public abstract class _ProcessGroups extends CayenneDataObject {

    public static final String NAME_PROPERTY = "name";
    public static final String PROCESSESS_PROPERTY = "processess";

    /**
     * Primary key column name, with no accessor of its own.
     */
    public static final String ID_PK_COLUMN = "ID";

    public void setName(String name) {
        writeProperty("name", name);
    }
    public String getName() {
        return (String)readProperty("name");
    }

    @SuppressWarnings("unchecked")
    public List<Processes> getProcessess() {
        return (List<Processes>)readProperty("processess");
    }
}
