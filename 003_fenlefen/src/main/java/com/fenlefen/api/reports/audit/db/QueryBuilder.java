/*
 * Turns a list of condition groups into a WHERE-clause fragment with named placeholders, and fills
 * a parameter map with the matching typed values. Both build and bind walk the same group and
 * condition indices and form the same keys, such as p0_1_STATUS. So the text from build lines up
 * with the map from bind only when both get the same list. Both methods look up each condition's
 * SQL type in javaSqlTypeMap by name and throw ParseException when it is missing. build also swaps
 * names for column text from nameMap.
 */
package com.fenlefen.api.reports.audit.db;

import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public class QueryBuilder {

  /**
   * Keyed by condition name, with java.sql.Types codes as values; only INTEGER, VARCHAR and
   * TIMESTAMP yield a parameter or placeholder.
   */
  private final Map<String, Integer> javaSqlTypeMap;
  /**
   * Maps a condition name to the text written into the SQL; names without an entry are written as
   * they are.
   */
  private final Map<String, String> nameMap;
  
  public QueryBuilder(Map<String, Integer> javaSqlTypeMap, Map<String, String> nameMap) {
    this.javaSqlTypeMap = javaSqlTypeMap;
    this.nameMap = nameMap;
  }

  /**
   * Puts one entry per condition into parameters, overwriting any entry that already has the same
   * key.
   */
  public void bind(List<ConditionGroup> conditionGroups, final Map<String, Object> parameters, final IQuerySource source) throws ParseException {
    int sz = conditionGroups.size();
    for (int i=0; i < sz; i++) {
      ConditionGroup conditionGroup = conditionGroups.get(i);
      this.bind(i, sz, conditionGroup, parameters, source);
    }
  }
  
  private void bind(int conditionGroupIndex, int numConditionGroups, ConditionGroup conditionGroup, final Map<String, Object> parameters, final IQuerySource source) throws ParseException {
    List<Condition> conditions = conditionGroup.getConditions();
    int sz = conditions.size();
    for (int i=0; i < sz; i++) {
      Condition condition = conditions.get(i);
      String name = condition.getName();
      if (!javaSqlTypeMap.containsKey(name))
        throw new ParseException("java.sql.type required for field: " + condition.getName(), 0);
      int javaSqlType = javaSqlTypeMap.get(name);
      bind(conditionGroupIndex, i, sz, condition, javaSqlType, parameters, source);
    }
  }

  /**
   * The value comes from source when one is given, else from the condition; numConditions is
   * passed on only to source.
   */
  private void bind(int conditionGroupIndex, int conditionIndex, int numConditions, Condition condition, int javaSqlType, final Map<String, Object> parameters, final IQuerySource source) throws ParseException {
    String value;
    if (source != null)
      value = source.getConditionValue(conditionGroupIndex, conditionIndex, numConditions, condition, javaSqlType);
    else
      value = condition.getValue();
    
    // LIKE wildcards in the value are escaped before the pattern wildcards are added
    String operation = condition.getOperation();
    if (operation.equals("CONTAINS")) {
      value = "%" + value.toString().replace("%", "[%]").replace("_", "[_]") + "%";
    }
    else if (operation.equals("NCONTAINS")) {
      value = "%" + value.replace("%", "[%]").replace("_", "[_]") + "%";
    }
    else if (operation.equals("BEGINS")) {
      // E.g. BEGINS with 50%_off gives 50[%][_]off%; operations such as EQ keep the value
      // unchanged.
      value = value.replace("%", "[%]").replace("_", "[_]") + "%";
    }
    else if (operation.equals("ENDS")) {
      value = "%" + value.replace("%", "[%]").replace("_", "[_]");
    }

    // Must equal the key built in build, e.g. STATUS in group 0, condition 1 gives "p0_1_STATUS".
    String key = "p" + conditionGroupIndex + "_" + conditionIndex + "_" + condition.getName();
    // INTEGER values go through Integer.parseInt, so a non-numeric value throws
    // NumberFormatException; TIMESTAMP values are parsed as a long; any other type puts nothing in
    // the map.
    if (javaSqlType == java.sql.Types.INTEGER)
      parameters.put(key, Integer.parseInt(value));
    else if (javaSqlType == java.sql.Types.VARCHAR)
      parameters.put(key, value);      
    else if (javaSqlType == java.sql.Types.TIMESTAMP)
      parameters.put(key, Long.parseLong(value));
  }  

  /**
   * An empty list gives "". Otherwise all groups are wrapped in one outer pair of parentheses,
   * e.g. "((A < #bind($p0_0_A 'INTEGER')) OR (B = #bind($p1_0_B 'VARCHAR')))".
   */
  public String build(List<ConditionGroup> conditionGroups) throws ParseException {
    String result = "";
    int sz = conditionGroups.size();
    for (int i=0; i < sz; i++) {
      if (i == 0)
        result += "(";
      ConditionGroup conditionGroup = conditionGroups.get(i);
      String group = this.build(i, sz, conditionGroup);
      // When every earlier group was empty, result still holds only "(", so this group's leading "
      // OR " or " AND " is cut off. E.g. groups [empty, OR {A}] give "((A ...))" rather than "( OR
      // (A ...))". A non-empty list of only empty groups gives "()".
      if (i > 0 && result.equals("(") && !group.isEmpty())
        group = group.substring((" " + conditionGroup.getLogic() + " ").length());
      result += group;
    }
    if (sz > 0)
      result += ")";
    
    return result;
  }
  
  private String build(int conditionGroupIndex, int numConditionGroups, ConditionGroup conditionGroup) throws ParseException {
    String result = "";
    // Group 0 and empty groups get no joining word; each later group starts with its logic, which
    // links it to the text before it.
    if (conditionGroupIndex > 0 && !conditionGroup.getConditions().isEmpty())
      result += " " + checkLogic(conditionGroup.getLogic()) + " ";
    List<Condition> conditions = conditionGroup.getConditions();
    int sz = conditions.size();
    for (int i=0; i < sz; i++) {
      if (i == 0)
        result += "(";
      Condition condition = conditions.get(i);
      String name = condition.getName();
      if (!javaSqlTypeMap.containsKey(name))
        throw new ParseException("java.sql.type required for field: " + condition.getName(), 0);
      int javaSqlType = javaSqlTypeMap.get(name);
      result += this.build(conditionGroupIndex, i, sz, condition, javaSqlType);
      if (i + 1 < sz)
        result += " " + checkLogic(conditionGroup.getWhere()) + " ";      
    }
    if (sz > 0)
      result += ")";
    
    return result;
  }
  
  private String build(int conditionGroupIndex, int conditionIndex, int numConditions, Condition condition, int javaSqlType) throws ParseException {
    String name = condition.getName();
    String result;

    if (nameMap.containsKey(name))
      result = nameMap.get(name);
    else
        result = name;    
      
      
    // Any operation not listed throws ParseException; CONTAINS, BEGINS and ENDS all become LIKE,
    // and bind builds their wildcard pattern.
    String operation = condition.getOperation();
    if (operation.equals("LT")) {
      result += " < ";
    }
    else if (operation.equals("GT")) {
      result += " > ";
    }
    else if (operation.equals("LTEQ")) {
      result += " <= ";
    }
    else if (operation.equals("GTEQ")) {
      result += " >= ";
    }
    else if (operation.equals("EQ")) {
      result += " = ";
    }
    else if (operation.equals("NEQ")) {
      result += " != ";
    }
    else if (operation.equals("CONTAINS")) {
      result += " LIKE ";
    }
    else if (operation.equals("NCONTAINS")) {
      result += " NOT LIKE ";
    }
    else if (operation.equals("BEGINS")) {
      result += " LIKE ";
    }
    else if (operation.equals("ENDS")) {
      result += " LIKE ";
    }
    else {
      throw new ParseException("Unsupported condition operator " + condition.getName() + " " + operation + " " + condition.getValue(), 0);
    }

    String key = "p" + conditionGroupIndex + "_" + conditionIndex + "_" + condition.getName();
    // Types other than these three append no placeholder, so the fragment ends after the operator.
    if (javaSqlType == java.sql.Types.INTEGER)
      result += String.format("#bind($%s 'INTEGER')", key);
    else if (javaSqlType == java.sql.Types.VARCHAR)
      result += String.format("#bind($%s 'VARCHAR')", key);      
    else if (javaSqlType == java.sql.Types.TIMESTAMP)
      result += String.format("#bind($%s 'TIMESTAMP')", key);    
    
    return result;
  }

  /**
   * Accepts AND or OR in any case and returns the text unchanged, so the prefix length cut in
   * build matches what was written.
   */
  private static String checkLogic(String logic) throws ParseException {
    if ("AND".equalsIgnoreCase(logic) || "OR".equalsIgnoreCase(logic))
      return logic;
    throw new ParseException("Unsupported condition group logic " + logic, 0);
  }

}
