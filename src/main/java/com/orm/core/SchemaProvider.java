/*
 * Gives the database layer schema data for every table added to Database: a CREATE TABLE statement
 * and a comma-separated list of plain column names, each keyed by table name. Both maps are
 * rebuilt from the static list on each call, so a later table with a duplicate name overwrites the
 * earlier entry.
 */
package com.orm.core;

import java.util.HashMap;

class SchemaProvider implements SchemaCallback {
  final Database database;
  
  SchemaProvider(Database database) {
    this.database = database;
  }
  
  @Override
  public HashMap<String, String> getCreateStatements() {
    HashMap<String, String> sql = new HashMap<String, String>();
    for (Table table : Database.tables) {
      sql.put(table.getName(), database.createTableSql(table));
    }
    return sql;
  }

  @Override
  public HashMap<String, String> getColumnLists() {
    HashMap<String, String> lists = new HashMap<String, String>();
    for (Table table : Database.tables) {
      String staticColumnList = "";
      
      for (Column column : table.getColumns()) {
        staticColumnList += column.getName() + ",";
      }
      // Drops the trailing comma; a table without plain columns maps to an empty string.
      if (staticColumnList.endsWith(","))
        staticColumnList = staticColumnList.substring(0, staticColumnList.length() - 1);
      
      lists.put(table.getName(), staticColumnList);
    }
    return lists;
  }
}
