/*
 * Each name set here is pasted into SQL text by UnitOfWork and the link queries. Example: row 5
 * lists "x"; the target table holds targetKey 9 with targetColumn "x", and the link table holds
 * the pair (5, 9) in linkLocalColumn and linkTargetColumn.
 */
package com.orm.core;

// a column whose values are kept in a target table and joined through a link table
public class Relation extends Column {
  private String targetTable;
  private String linkTable;
  
  /**
   * A column of the owning table whose Integer value is written to linkLocalColumn.
   */
  private String localKey;
  /**
   * Integer id column of the target table, looked up by value and stored in linkTargetColumn.
   */
  private String targetKey;
  private String linkLocalColumn;
  private String linkTargetColumn;
  /**
   * Column of the target table holding the values that the row's list carries.
   */
  private String targetColumn;

  /**
   * itemType is the type of each listed value, which Row.loadRelation uses to read it; a relation
   * is never part of a key.
   */
  public Relation(String name, ColumnType itemType) {
    super(name, itemType, PrimaryKeyMode.NOT_PRIMARY);
  }
  
  public void setTargetTable(String targetTable) {
    this.targetTable = targetTable;
  }

  public void setLinkTable(String linkTable) {
    this.linkTable = linkTable;
  }

  public void setLocalKey(String localKey) {
    this.localKey = localKey;
  }

  public void setTargetKey(String targetKey) {
    this.targetKey = targetKey;
  }

  public void setLinkLocalColumn(String linkLocalColumn) {
    this.linkLocalColumn = linkLocalColumn;
  }

  public void setLinkTargetColumn(String linkTargetColumn) {
    this.linkTargetColumn = linkTargetColumn;
  }

  public void setTargetColumn(String targetColumn) {
    this.targetColumn = targetColumn;
  }

  public String getTargetTable() {
    return targetTable;
  }

  public String getLinkTable() {
    return linkTable;
  }

  public String getLocalKey() {
    return localKey;
  }

  public String getTargetKey() {
    return targetKey;
  }

  public String getLinkLocalColumn() {
    return linkLocalColumn;
  }

  public String getLinkTargetColumn() {
    return linkTargetColumn;
  }

  public String getTargetColumn() {
    return targetColumn;
  }

}
