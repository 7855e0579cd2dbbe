/*
 * Groups a list of audit conditions with two AND/OR strings, logic and where, using JAXB element
 * order conditions, logic, where. In QueryBuilder the logic value joins this group to the group
 * before it, and the where value joins the conditions inside it. The setters accept only "AND" or
 * "OR" exactly as written. The three-argument constructor stores its strings and list without
 * checking them.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.annotations.md.SampleList;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.FenlefenException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"conditions", "logic", "where"})
@Summary("Audit trail query conditions.")
public class ConditionGroup implements Serializable {
    private static final long serialVersionUID = 4520515507808829035L;

    // Starts as an empty ArrayList, so addCondition works on a bean made with the no-arg
    // constructor; the three-argument constructor and setConditions replace the list.
    @XmlElement
    @Summary("A list of conditions")
    @SampleList
    private List<Condition> conditions = new ArrayList<Condition>();

    @XmlElement
    @Summary("The AND/OR logic of the condition that applies to all conditions in __conditions__")
    @SampleValue("AND")
    private String logic;

    @XmlElement
    @Summary("The AND/OR logic that defines how this ConditionGroup should be applied to the " +
                    "previous group.")
    @SampleValue("OR")
    private String where;

    public ConditionGroup() {
    }

    public ConditionGroup(String logic,
                          String where,
                          List<Condition> conditions) {
        this.logic = logic;
        this.where = where;
        this.conditions = conditions;
    }

    // Returns the stored list itself, so changes the caller makes show up in this group.
    public List<Condition> getConditions() {
        return this.conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public void addCondition(Condition condition) {
        this.conditions.add(condition);
    }

    // Compares names with equals, so the lookup is case-sensitive; Condition upper-cases its
    // names, so pass an upper-case name.
    public boolean hasCondition(String name) {
        int sz = this.conditions.size();
        for (int i = 0; i < sz; i++) {
            if (this.conditions.get(i).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    // Lower-case "and" is rejected here, and a null argument throws NullPointerException.
    public void setLogic(String logic) throws FenlefenException {
        if (!logic.equals("AND") && !logic.equals("OR")) {
            throw new FenlefenException("Invalid WHERE condition");
        }
        this.logic = logic;
    }

    public String getLogic() {
        return logic;
    }

    public void setWhere(String where) throws FenlefenException {
        if (!where.equals("AND") && !where.equals("OR")) {
            throw new FenlefenException("Invalid WHERE condition");
        }
        this.where = where;
    }

    public String getWhere() {
        return where;
    }


}
