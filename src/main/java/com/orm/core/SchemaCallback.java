package com.orm.core;

import java.util.HashMap;

/**
 * Hands the schema to DatabaseManager: table name to CREATE TABLE statement, and table name to its
 * plain column list ("c1,c2,...") for copying rows when the version changes.
 */
public interface SchemaCallback {
  public HashMap<String, String> getCreateStatements();

  public HashMap<String, String> getColumnLists();
}
