/*
 * Process-wide schema registry and entry point for opening the database. addTable puts each table
 * into a static list, which SchemaProvider reads when asked, and into Table's name index. open
 * hands DatabaseManager a SchemaProvider over this instance, then marks the database initialized.
 */
package com.orm.core;

import android.content.Context;

import java.util.ArrayList;

public class Database {
  private static Database instance = new Database();
  private static boolean initialized = false;

  /**
   * Package-visible so SchemaProvider can read it; duplicates are not checked.
   */
  static ArrayList<Table> tables = new ArrayList<Table>();
  
  private Database() {
  }
  
  public static Database getInstance() {
    return instance;
  }

  public void addTable(Table table) {
    tables.add(table);
    // A second table with the same name replaces the first in Table's index, while both stay in
    // the list.
    Table.register(table);
  }
  
  public void open(Context context, String name, int version) {
    DatabaseManager.getInstance().open(context, name, new SchemaProvider(this), version);
    // Set only if DatabaseManager.open returns without throwing; nothing sets it back to false.
    initialized = true;
  }

  /**
   * Uses plain columns only, in list order. Example: table t with id INTEGER PRIMARY_AT_INC and
   * name TEXT gives CREATE TABLE t (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT). Two PRIMARY
   * columns a and b instead append , PRIMARY KEY (a, b).
   */
  final String createTableSql(Table table) {
    String sql = new String("CREATE TABLE ");
    ArrayList<String> keyColumns = new ArrayList<String>();
    sql += table.getName() + " (";
    boolean first = false;
    for (Column column : table.getColumns()) {
      if (first)
        sql += ", ";
      first = true;
      sql += column.getName();
      switch (column.getType()) {
      case INTEGER:
        sql += " INTEGER";
        break;
      case REAL:
        sql += " REAL";
        break;
      case TEXT:
        sql += " TEXT";
        break;
      case BLOB:
        sql += " BLOB";
        break;
      }
      switch (column.getKeyMode()) {
      case PRIMARY:
        keyColumns.add(column.getName());
        break;
      case PRIMARY_AT_INC:
        sql += " PRIMARY KEY AUTOINCREMENT";
        break;
      }
    }
    if (!keyColumns.isEmpty()) {
      sql += ", PRIMARY KEY (";
      boolean firstColumn = false;
      for (String columnName : keyColumns) {
        if (firstColumn)
          sql += ", ";
        firstColumn = true;
        sql += columnName;
      }
      sql +=  ")";
    }
    sql += ")";
    return sql;
  }
  
  public boolean isInitialized() {
    return initialized;
  }
}
