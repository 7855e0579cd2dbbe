/*
 * Turns a list of audit condition groups into a parenthesised SQL condition written with Velocity
 * #bind directives, and fills the parameter map that those directives read. build walks the groups
 * and conditions to emit text such as "((HOST = #bind($p0_0_HOST 'VARCHAR')))". bind walks the
 * same lists in the same order and stores each value under the matching
 * "p<group>_<condition>_<name>" key, so both calls must be given the same groups. Both need a type
 * entry for every condition name and throw ParseException otherwise. Only build consults the name
 * map, to swap API field names for column names.
 */
package com.fenlefen.api.reports.audit.db;

import com.fenlefen.api.reports.audit.model.Condition;
import com.fenlefen.api.reports.audit.model.ConditionGroup;

import java.sql.Types;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 *
 * This class takes a list of conditions applied to an audit trail field
 */
public class QueryBuilder {

    // set the type per database column
    private final Map<String, Integer> javaSqlTypeMap;

    // name mapping from api to db
    private final Map<String, String> nameMap;

    /**
     * Both maps are stored as given. Condition upper-cases names in its constructor and setter, so
     * keys here must be upper case to match those names.
     */
    public QueryBuilder(Map<String, Integer> javaSqlTypeMap, Map<String, String> nameMap) {
        this.javaSqlTypeMap = javaSqlTypeMap;
        this.nameMap = nameMap;
    }

    /**
     * Passes each group's position along, so the parameter keys line up with those build() writes
     * for the same list; an empty list adds nothing.
     */
    public void bind(List<ConditionGroup> conditionGroups,
                     Map<String, Object> parameters,
                     IQuerySource source) throws ParseException {
        int sz = conditionGroups.size();
        for (int i = 0; i < sz; i++) {
            ConditionGroup conditionGroup = conditionGroups.get(i);
            bind(i,
                    sz,
                    conditionGroup,
                    parameters,
                    source);

        }
    }

    /**
     * Throws on the first condition whose name has no type entry; parameters from earlier
     * conditions stay in the map.
     */
    private void bind(int conditionGroupIndex,
                      int numConditionGroups,
                      ConditionGroup conditionGroup,
                      Map<String, Object> parameters,
                      IQuerySource source) throws ParseException {
        List<Condition> conditions = conditionGroup.getConditions();
        int sz = conditions.size();
        for (int i = 0; i < sz; i++) {
            Condition condition = conditions.get(i);

            String name = condition.getName();
            if (!javaSqlTypeMap.containsKey(name)) {
                throw new ParseException("java.sql.type required for field: " + condition.getName(), 0);
            }
            int javaSqlType = javaSqlTypeMap.get(name).intValue();

            bind(conditionGroupIndex,
                    i,
                    sz,
                    condition,
                    javaSqlType,
                    parameters,
                    source);
        }
    }

    /**
     * The value comes from the source when one is given and from the condition itself otherwise,
     * so a source can supply values per group and condition position.
     */
    private void bind(int conditionGroupIndex,
                      int conditionIndex,
                      int numConditions,
                      Condition condition,
                      int javaSqlType,
                      Map<String, Object> parameters,
                      IQuerySource source) throws ParseException {
        String value;

        if (source != null) {
            value = source.getConditionValue(conditionGroupIndex,
                    conditionIndex,
                    numConditions,
                    condition,
                    javaSqlType);
        } else {
            value = condition.getValue();
        }

        String operation = condition.getOperation();
        // CONTAINS, NCONTAINS, BEGINS and ENDS all work on the value chosen above. Each wraps % and _
        // in brackets before adding its own %, e.g.
        // BEGINS with "a_b" gives "a[_]b%".
        if (operation.equals("CONTAINS") || operation.equals("NCONTAINS")) {
            value = "%" + value.replace("%", "[%]").replace("_", "[_]") + "%";
        } else if (operation.equals("BEGINS")) {
            value = value.replace("%", "[%]").replace("_", "[_]") + "%";
        } else if (operation.equals("ENDS")) {
            value = "%" + value.replace("%", "[%]").replace("_", "[_]");
        }

        // The key joins "p", group index, "_", condition index, "_" and name, e.g. "p0_1_HOST" for the
        // second condition of the first group. It must match the key in the three-argument build().
        String key = "p" + conditionGroupIndex + "_" + conditionIndex + "_" + condition.getName();
        // Only INTEGER, VARCHAR and TIMESTAMP store a value, and a timestamp is kept as a long
        // parsed from the text. A non-numeric INTEGER or TIMESTAMP value throws
        // NumberFormatException rather than ParseException, and any other type code adds no entry.
        if (javaSqlType == Types.INTEGER) {
            parameters.put(key, Integer.parseInt(value));
        } else if (javaSqlType == Types.VARCHAR) {
            parameters.put(key, value);
        } else if (javaSqlType == Types.TIMESTAMP) {
            parameters.put(key, Long.parseLong(value));
        }
    }

    // build the velocity template
    public String build(List<ConditionGroup> conditionGroups) throws ParseException {
        // Example: take a first group with HOST EQ and a second group with logic OR and PORT GT,
        // where PORT maps to INTEGER. The result is "((HOST = #bind($p0_0_HOST 'VARCHAR')) OR
        // (PORT > #bind($p1_0_PORT 'INTEGER')))". An empty list gives "", and a list of only empty
        // groups gives "()".
        String result = "";
        int sz = conditionGroups.size();
        for (int i = 0; i < sz; i++) {
            if (i == 0)
                result += "(";
            ConditionGroup conditionGroup = conditionGroups.get(i);
            String group = build(i,
                    sz,
                    conditionGroup);
            // If every earlier group was empty the result is still "(", so this group's leading "
            // OR " or " AND " is cut off and the fragment never opens with a connective; e.g. " OR
            // (X)" becomes "(X)".
            if (i > 0 && result.equals("(") && !group.isEmpty())
                group = group.substring((" " + conditionGroup.getLogic() + " ").length());
            result += group;
        }
        if (sz > 0)
            result += ")";
        return result;
    }

    private String build(int conditionGroupIndex,
                         int numConditionGroups,
                         ConditionGroup conditionGroup) throws ParseException {
        String result = "";
        List<Condition> conditions = conditionGroup.getConditions();
        int sz = conditions.size();
        if (sz == 0)
            return "";

        // Between groups the group's logic value is the connective; its where value joins the
        // conditions inside the group below.
        if (conditionGroupIndex > 0) {
            result += " " + checkLogic(conditionGroup.getLogic()) + " ";
        }

        for (int i = 0; i < sz; i++) {
            if (i == 0)
                result += "(";
            Condition condition = conditions.get(i);
            String name = condition.getName();
            if (!javaSqlTypeMap.containsKey(name)) {
                throw new ParseException("java.sql.type required for field: " + condition.getName(), 0);
            }
            int javaSqlType = javaSqlTypeMap.get(name).intValue();
            result += build(conditionGroupIndex,
                    i,
                    sz,
                    condition,
                    javaSqlType);
            if (i + 1 < sz) {
                result += " " + checkLogic(conditionGroup.getWhere()) + " ";
            }
        }
        if (sz > 0)
            result += ")";
        return result;
    }

    /**
     * Emits one comparison: the mapped column name or the raw name, then the SQL operator for the
     * operation, then a #bind directive. The LIKE forms rely on bind() having added the %
     * wildcards to the value. A type code other than the three handled leaves the text ending in
     * the operator.
     */
    private String build(int conditionGroupIndex,
                         int conditionIndex,
                         int numConditions,
                         Condition condition,
                         int javaSqlType) throws ParseException {
        String name = condition.getName();

        String result;
        if (this.nameMap.containsKey(name)) {
            result = this.nameMap.get(name);
        } else {
            result = name;
        }

        String operation = condition.getOperation();
        if (operation.equals("LT")) {
            result = result + " < ";
        } else if (operation.equals("GT")) {
            result = result + " > ";
        } else if (operation.equals("LTEQ")) {
            result = result + " <= ";
        } else if (operation.equals("GTEQ")) {
            result = result + " >= ";
        } else if (operation.equals("EQ")) {
            result = result + " = ";
        } else if (operation.equals("NEQ")) {
            result = result + " != ";
        } else if (operation.equals("CONTAINS")) {
            result = result + " LIKE ";
        } else if (operation.equals("NCONTAINS")) {
            result = result + " NOT LIKE ";
        } else if (operation.equals("BEGINS")) {
            result = result + " LIKE ";
        } else if (operation.equals("ENDS")) {
            result = result + " LIKE ";
        } else {
            throw new ParseException("Unsupported condition operator " + condition.getName() + " " + operation + " " + condition.getValue(), 0);
        }

        String key = "p" + conditionGroupIndex + "_" + conditionIndex + "_" + condition.getName();
        if (javaSqlType == Types.INTEGER) {
            result = result + String.format("#bind($%s 'INTEGER')", key);
        } else if (javaSqlType == Types.VARCHAR) {
            result = result + String.format("#bind($%s 'VARCHAR')", key);
        } else if (javaSqlType == Types.TIMESTAMP) {
            result = result + String.format("#bind($%s 'TIMESTAMP')", key);
        }

        return result;
    }

    /**
     * The check ignores case, but the string is returned as given, so "or" stays "or" in the
     * output.
     */
    private static String checkLogic(String logic) throws ParseException {
        if ("AND".equalsIgnoreCase(logic) || "OR".equalsIgnoreCase(logic))
            return logic;
        throw new ParseException("Unsupported condition group logic " + logic, 0);
    }

}
