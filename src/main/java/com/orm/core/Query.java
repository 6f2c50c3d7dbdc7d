/*
 * Holds a table plus an optional where clause and ordering; UnitOfWork.executeQuery leaves out
 * either part when it is null.
 */
package com.orm.core;

public class Query {
  private Table table;
  private WhereClause where;
  private OrderClause[] orders;
  
  public Query(Table table, WhereClause where, OrderClause[] orders) {
    this.table = table;
    this.where = where;
    this.orders = orders;
  }
  
  public Table getTable() {
    return table;
  }
  
  public WhereClause getWhere() {
    return where;
  }
  
  public OrderClause[] getOrders() {
    return orders;
  }

}
