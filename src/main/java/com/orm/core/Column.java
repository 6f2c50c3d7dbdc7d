/*
 * Holds one column's name, storage type and primary-key mode; the constructor sets them and
 * nothing afterwards changes them.
 */
package com.orm.core;

public class Column {
  private String name;
  private ColumnType type;
  private PrimaryKeyMode keyMode;

  public Column(String name, ColumnType type, PrimaryKeyMode keyMode) {
    this.name = name;
    this.type = type;
    this.keyMode = keyMode;
  }
  
  public String getName() {
    return name;
  }
  
  public ColumnType getType() {
    return type;
  }
  
  public PrimaryKeyMode getKeyMode() {
    return keyMode;
  }
}
