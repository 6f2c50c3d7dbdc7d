/*
 * In-memory record of one table: plain column values and, for each relation, a list of related
 * target values, all in one map keyed by column name. Rows built with a UnitOfWork report creation
 * and every setValue to it, and it later writes them; detached rows report nothing. Rows read from
 * a cursor are not reported as created, so they are written only after a change, and loadRelation
 * fills their relation lists afterwards.
 */
package com.orm.core;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class Row {
  // reference to the table
  private Table table;
  // column values by name; relations hold lists of related values
  private HashMap<String, Object> values;
  /**
   * Null means detached: setValue then tracks nothing.
   */
  private UnitOfWork unitOfWork;

  // created transient record, that is not tracked by unit of work (detached)
  public Row(Table table) {
    this.table = table;
    values = new HashMap<String, Object>();
    // Each relation starts with an empty list, so getList and insertLinks never meet a missing
    // entry for a row built here.
    for (Relation relation : this.table.getRelations()) {
      @SuppressWarnings("rawtypes")
      ArrayList ids = new ArrayList();
      values.put(relation.getName(), ids);
    }
  }

  /**
   * Shares the other row's map object rather than copying it, so setValue on either row changes
   * both.
   */
  public Row(Row row, UnitOfWork uow) {
    table = row.table;
    values = row.values;
    unitOfWork = uow;
    if (unitOfWork != null) {
      unitOfWork.track(this, RecordEvent.CREATED);
    }
  }

  // record that is just created, but not saved yet
  public Row(Table table, UnitOfWork uow) {
    this.table = table;
    unitOfWork = uow;
    values = new HashMap<String, Object>();
    for (Relation relation : this.table.getRelations()) {
      ArrayList<Object> ids = new ArrayList<Object>();
      values.put(relation.getName(), ids);
    }

    if (unitOfWork != null) {
      unitOfWork.track(this, RecordEvent.CREATED);
    }
  }

  /**
   * Cursor column i is read for table column i, matching the order buildSelect selects them in.
   * Relation entries stay absent until loadRelation runs.
   */
  public Row(Table table, UnitOfWork uow, Cursor body) {
    this.table = table;
    unitOfWork = uow;
    values = new HashMap<String, Object>();

    ArrayList<Column> tableColumns = this.table.getColumns();
    int columnsCount = tableColumns.size();
    for (int i = 0; i < columnsCount; i++) {
      Column column = tableColumns.get(i);
      switch (column.getType()) {
      case INTEGER:
        values.put(column.getName(), body.getInt(i));
        break;
      case REAL:
        values.put(column.getName(), body.getDouble(i));
        break;
      case TEXT:
        values.put(column.getName(), body.getString(i));
        break;
      case BLOB:
        values.put(column.getName(), body.getBlob(i));
        break;
      }
    }
  }

  /**
   * Reads targetColumn by name on each cursor row. An empty cursor gives an empty list, and any
   * earlier list for the relation is replaced.
   */
  public void loadRelation(Cursor cursor, Relation relation) {
    ArrayList<Object> relationIds = new ArrayList<Object>();
    if (cursor.moveToFirst()) {
      do {
        switch (relation.getType()) {
        case INTEGER:
          relationIds.add(cursor.getInt(cursor.getColumnIndex(relation.getTargetColumn())));
          break;
        case REAL:
          relationIds.add(cursor.getDouble(cursor.getColumnIndex(relation.getTargetColumn())));
          break;
        case TEXT:
          relationIds.add(cursor.getString(cursor.getColumnIndex(relation.getTargetColumn())));
          break;
        case BLOB:
          relationIds.add(cursor.getBlob(cursor.getColumnIndex(relation.getTargetColumn())));
          break;
        }
      } while (cursor.moveToNext());
    }
    values.put(relation.getName(), relationIds);
  }
  
  public Object getValue(String name) {
    return values.get(name);
  }

  public Integer getInteger(String name) {
    // Throws ClassCastException if the value is not an Integer; an unknown name gives null.
    return (Integer) values.get(name);
  }

  public String getString(String name) {
    return (String) values.get(name);
  }

  @SuppressWarnings("unchecked")
  public <T> ArrayList<T> getList(String name) {
    return (ArrayList<T>) values.get(name);
  }

  /**
   * Every call counts as a change, even when the value is the same; the map is updated before the
   * unit of work is told.
   */
  public void setValue(String name, Object value) {
    values.put(name, value);
    if (unitOfWork != null) {
      unitOfWork.track(this, RecordEvent.CHENGED);
    }
  }
  
  public Table getTable() {
    return table;
  }
  
  public boolean isDetached() {
    return unitOfWork == null;
  }
}
