/*
 * A set of conditions plus two joining words: where joins the conditions inside the group, and
 * logic joins the group to the groups before it. The setters accept only the exact upper-case AND
 * or OR and otherwise throw FenlefenException. The three-argument constructor stores its arguments
 * without that check.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.common.FenlefenException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "conditions", "logic", "where"})
public class ConditionGroup {
    @XmlElement
    private List<Condition> conditions;
    @XmlElement
    private String logic;
    @XmlElement
    private String where;

    public ConditionGroup() {
      // Starts with an empty list so addCondition works on a new instance.
      conditions = new ArrayList<>();
    }

    public ConditionGroup(String logic, String where, List<Condition> conditions) {
      this.logic = logic;
      this.where = where;
      // Keeps the caller's list itself, so later addCondition calls also change that list.
      this.conditions = conditions;
    }

    public List<Condition> getConditions() {
      return conditions;
    }

    public void setConditions(List<Condition> conditions) {
    	this.conditions = conditions;
    }

    public void addCondition(Condition f) {
    	this.conditions.add(f);
    }
    
    // Exact, case-sensitive match against the stored names; returns false when the list is empty.
    public boolean hasCondition(String name) {
      int sz = conditions.size();
      for (int i=0; i < sz; i++) {
        if (conditions.get(i).getName().equals(name))
          return true;
      }
      return false;
    }
    
    public void setLogic(String logic) throws FenlefenException {
      if (logic.equals("AND") || logic.equals("OR")) {
        this.logic = logic;
      } else {
        throw new FenlefenException("Invalid WHERE condition");
      }
    }

    public String getLogic() {
      return logic;
    }

    public void setWhere(String where) throws FenlefenException {
      if (where.equals("AND") || where.equals("OR")) {
        this.where = where;
      } else {
        throw new FenlefenException("Invalid WHERE condition");
      }
    }

    public String getWhere() {
      return where;
    }
}
