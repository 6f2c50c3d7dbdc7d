package com.orm.core;

/**
 * A raw SQL condition with "?" placeholders and the values bound to them, in order. Relation names
 * in the condition are rewritten by UnitOfWork when the query is built.
 */
public class WhereClause {
  private String condition;
  private Object[] arguments;

  private WhereClause(String condition, Object[] arguments) {
    this.condition = condition;
    this.arguments = arguments;
  }

  public static WhereClause create(String condition, Object... arguments) {
    return new WhereClause(condition, arguments);
  }

  public String getCondition() {
    return condition;
  }

  public Object[] getArguments() {
    return arguments;
  }
}
