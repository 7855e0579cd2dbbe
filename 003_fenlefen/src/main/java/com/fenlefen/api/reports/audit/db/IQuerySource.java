/*
 * Callback that supplies the value to bind for one condition.
 */
package com.fenlefen.api.reports.audit.db;

import com.fenlefen.api.reports.audit.model.Condition;

public interface IQuerySource {
  public String getConditionValue(int conditionGroupIndex, int conditionIndex, int numConditions, Condition condition, int javaSqlType);  
}
