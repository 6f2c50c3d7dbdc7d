/*
 * Column storage types, each written by name into generated SQL.
 */
package com.orm.core;

public enum ColumnType {
  INTEGER,
  REAL,
  TEXT,
  BLOB
}
