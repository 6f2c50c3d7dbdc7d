/*
 * Named list of plain columns, with relations kept in a separate list and a static index from name
 * to table. addColumn routes by runtime type, so getColumns, which sets column order for SELECT,
 * INSERT, UPDATE and CREATE TABLE, never holds a relation.
 */
package com.orm.core;

import java.util.ArrayList;
import java.util.HashMap;

public class Table {
  /**
   * Filled only by register; Table.find returns null for a name never registered.
   */
  private static HashMap<String, Table> tables = new HashMap<String, Table>();

  private String name;
  private ArrayList<Column> columns;
  private ArrayList<Relation> relations;
  

  public Table(String name) {
    this.name = name;
    columns = new ArrayList<Column>();
    relations = new ArrayList<Relation>();
  }
  
  /**
   * Order of calls decides column order, which Row's cursor constructor relies on.
   */
  public void addColumn(Column column) {
    if (column instanceof Relation) {
      relations.add((Relation)column);
    } else {
      columns.add(column);
    }
  }
  
  public String getName() {
    return name;
  }
  
  public ArrayList<Column> getColumns() {
    return columns;
  }
  
  public ArrayList<Relation> getRelations() {
    return relations;
  }
  
  public static void register(Table table) {
    tables.put(table.getName(), table);
  }
  
  public static Table find(String name) {
    return tables.get(name);
  }
}
