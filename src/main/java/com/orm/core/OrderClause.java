package com.orm.core;

/**
 * One ORDER BY term of a Query.
 */
public class OrderClause {
  private String column;
  private boolean ascending;

  public OrderClause(String column, boolean ascending) {
    this.column = column;
    this.ascending = ascending;
  }

  public String getColumn() {
    return column;
  }

  public boolean isAscending() {
    return ascending;
  }
}
