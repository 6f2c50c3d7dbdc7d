/*
 * Tracks new, changed and deleted rows in three static sets and writes them in one transaction on
 * flush; it also runs queries that build Rows together with their relation lists. Rows report to
 * the single instance through track, and callers mark deletions; flush then deletes, inserts and
 * updates in that order, and empties all three sets whether or not writing succeeded. Every public
 * method that touches the sets or queries holds one static lock, so tracking and flushing on
 * different threads do not interleave. SQL is built from table and relation names, and values are
 * bound as arguments.
 */
package com.orm.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashSet;

public class UnitOfWork {
  /**
   * The constructor is private, so this is the only instance.
   */
  private static UnitOfWork instance = new UnitOfWork();

  /**
   * Row defines no equals or hashCode, so these sets compare by identity; two Row objects for the
   * same record are tracked separately.
   */
  private static HashSet<Row> created = new HashSet<Row>();
  private static HashSet<Row> changed = new HashSet<Row>();
  private static HashSet<Row> deleted = new HashSet<Row>();
  private static Object lock = new Object();
  
  private UnitOfWork() {
  }
  
  public static UnitOfWork getInstance() {
    return instance;
  }

  // tries twice, resetting the database after the first failure
  public ArrayList<Row> query(Query query) {
    // Held for the whole query, including the retry, so a flush cannot run in between.
    synchronized (lock) {
      for (int i = 0; i < 2 ;i++) {
        try {
          return queryRecords(query);  
        } catch (SQLiteException ex) {
          ex.printStackTrace();
          if (i == 0) DatabaseManager.getInstance().reset();
        }
      }
      // Reached only after both tries threw; the caller then sees the same empty list as for a
      // query with no matches.
      return new ArrayList<Row>();
    }
  }
  
  /**
   * One query for the rows plus one per relation per row: 3 rows and 2 relations run 7 queries.
   * Rows get this unit of work, so later setValue calls queue them for update.
   */
  private ArrayList<Row> queryRecords(Query query) {
    ArrayList<Row> rows = new ArrayList<Row>();
    // release runs in finally, so it is paired with this acquire even when a query throws; body
    // stays null if executeQuery itself throws.
    DatabaseManager.getInstance().acquire();
    Cursor body = null;

    try {
      body = executeQuery(query);
      if (body.moveToFirst()) {
        do {
          Row row = new Row(query.getTable(), this, body);

          for (Relation relation : query.getTable().getRelations()) {
            // The cursor holds targetKey and targetColumn of every target linked to the row;
            // loadRelation reads targetColumn by name.
            Cursor relationCursor = queryLinks(relation, row);
            row.loadRelation(relationCursor, relation);
            relationCursor.close();
          }
          rows.add(row);
        } while (body.moveToNext());
      }
    } catch (SQLiteException ex) {
      // Rethrown so query can reset and try again; the finally block still closes the cursor.
      throw ex;
    } finally {
      if (body != null) body.close();
      DatabaseManager.getInstance().release();
    }
    return rows;
  }
  
  public void markDeleted(Row row) {
    synchronized (lock) {
      // if you delete record immediately after create
      // you just should forget  it ever existed
      if (created.remove(row)) return;
      // Dropping it from changed keeps flush from updating a row it is about to delete.
      changed.remove(row);
      deleted.add(row);
    }
  }

  /**
   * A set ignores repeated events for the same row. Nothing here checks deleted, so a row changed
   * after markDeleted sits in both sets; flush deletes it first, then runs its update.
   */
  public void track(Row row, RecordEvent event) {
    synchronized (lock) {
      switch(event) {
        case CREATED:
          created.add(row);
          break;
        case CHENGED:
          // rows not yet saved are inserted with their current values anyway
          if (!created.contains(row)) {
            // A row loaded from the database enters changed on its first setValue.
            changed.add(row);
          }
          break;
      }
    }
  }
  
  /**
   * Resets the database and tries again if the first write fails.
   */
  public boolean save() {
    return flush(true);
  }

  // writes all pending rows, trying twice; pending rows are dropped even when writing fails
  public boolean flush(boolean reloadOnException) {
    synchronized (lock) {
      // True only when a try finished without throwing and wrote at least one row.
      boolean result = false;
      for (int i = 0; i < 2; i++) {
        try {
          // writePending returns false when all three sets are empty; then nothing is notified and
          // the loop stops with false.
          if (writePending()) {
            DatabaseManager.getInstance().notifyChanged();
            result = true;
          }
          break;
        } catch (SQLiteException ex) {
          ex.printStackTrace();
          // The reset happens only before the second try, and only if asked for; the second try
          // runs either way.
          if (reloadOnException && i == 0) DatabaseManager.getInstance().reset();
        }
      }
      // Runs after success and after two failures alike, so rows that failed to write are not
      // retried by a later flush.
      created.clear();
      changed.clear();
      deleted.clear();

      return result;
    }
  }
  
  /**
   * Deletes run first, then inserts, then updates. endTransaction runs in finally even when a
   * write throws, and the exception then reaches flush. The result is true once any set held a
   * row.
   */
  private boolean writePending() {
    DatabaseManager.getInstance().beginTransaction();
    boolean flushSuccess = false;
    try {
      for (Row row : deleted) {
        deleteRecord(row);
        flushSuccess = true;
      }

      for (Row row : created) {
        insert(row);
        flushSuccess = true;
      }

      for (Row row : changed) {
        update(row);
        flushSuccess = true;
      }
    } finally {
      DatabaseManager.getInstance().endTransaction();
    }
    return flushSuccess;
  }
  
  public void discard() {
    synchronized (lock) {
      created.clear();
      changed.clear();
      deleted.clear();
    }
  }
    
  /**
   * The row goes in first, so an autoincrement key is known before insertLinks writes it into link
   * pairs.
   */
  private static void insert(Row row) {
    insertRow(row);
    insertLinks(row);
  }
  
  /**
   * Example: table t with id PRIMARY_AT_INC unset and name "a" gives INSERT INTO t (name) VALUES
   * (?) with arguments ["a"]. An id that is already set is inserted like any other column.
   */
  private static void insertRow(Row row) {
    String sql = new String("INSERT INTO ");
    String values = new String("VALUES (");
    ArrayList<Object> rowValues = new ArrayList<Object>();
    Table table = row.getTable();

    sql += table.getName() + " (";
    boolean first = false;
    boolean hasAutoincrement = false;
    String keyName = null;
    
    for (Column column : table.getColumns()) {

      // The autoincrement column is left out only when its value is null, so the database assigns
      // the key.
      if (PrimaryKeyMode.PRIMARY_AT_INC == column.getKeyMode() && row.getValue(column.getName()) == null) {
        hasAutoincrement = true;
        keyName = column.getName();
      } else {
        if (first) {
          sql += ", ";
          values += ", ";
        }
        first = true;
        sql += column.getName();
        rowValues.add(row.getValue(column.getName()));
        values += "?";
      }
    }
    sql += ") " + values + ")";

    DatabaseManager.getInstance().acquire();
    try {
      DatabaseManager.getInstance().execute(sql, rowValues.toArray());
      if (hasAutoincrement) {
        // setValue reports a change, but the row is still in created, so it is not queued for
        // update and the set being iterated is left alone.
        Cursor cursor = DatabaseManager.getInstance().query("SELECT LAST_INSERT_ROWID()");
        cursor.moveToFirst();
        row.setValue(keyName, cursor.getInt(0));
        cursor.close();
      }
    } finally {
      DatabaseManager.getInstance().release();
    }
  }

  /**
   * For each listed value, finds the target id by value, inserts a target row if none matches,
   * then adds the link pair unless it exists. Example: row 5 lists "x", which is absent; the
   * insert gets rowid 9, and the pair (5, 9) is linked. The row's local key must be a non-null
   * Integer.
   */
  private static void insertLinks(Row row)
  {
    DatabaseManager.getInstance().acquire();
    try {
      for (Relation relation : row.getTable().getRelations()) {
        // The list must exist, so a relation entry must be present for every relation of the
        // table.
        ArrayList<Object> keys = row.getList(relation.getName());
        for (Object obj : keys) {
          Integer key = findRelatedKey(relation, obj);
          if (key == null) {
            String sql = new String("INSERT INTO ") + relation.getTargetTable() + 
                " (" + relation.getTargetColumn() + ") VALUES (?)";
            Object[] values = new Object[] { obj };
            DatabaseManager.getInstance().execute(sql, values);
            // The new target's key is taken as the last inserted rowid.
            Cursor cursor = DatabaseManager.getInstance().query("SELECT LAST_INSERT_ROWID()");
            cursor.moveToFirst();
            key = cursor.getInt(0);
            cursor.close();
          }

          // Skipping existing pairs lets update call this with a full list and add only the new
          // links.
          if (!hasLink(row, relation, key)) {
            String sql = new String("INSERT INTO ") + relation.getLinkTable() + " (" +
                relation.getLinkLocalColumn() + ", " + relation.getLinkTargetColumn() +
                ") VALUES (?, ?)";
            String[] values = new String[] { 
                row.getInteger(relation.getLocalKey()).toString(), 
                key.toString() };
            DatabaseManager.getInstance().execute(sql, values);
          }
        }
      }
    } finally {
      DatabaseManager.getInstance().release();
    }
  }
  
  /**
   * Returns the first matching targetKey, or null when nothing matches. The value is bound as its
   * toString text.
   */
  private static Integer findRelatedKey(Relation relation, Object value) {
    String sql = new String("SELECT ") + relation.getTargetKey() +
        " FROM " + relation.getTargetTable() + " WHERE " +
        relation.getTargetColumn() + " = ?";
    String[] selectionArgs = new String[] { value.toString() };
    
    Cursor cursor = DatabaseManager.getInstance().query(sql, selectionArgs);
    Integer key = null;
    if (cursor.moveToFirst()) {
      key = cursor.getInt(0);
    }
    cursor.close();

    return key;
  }
  
  private static boolean hasLink(Row row, Relation relation, Integer targetId) {
    String sql = new String("SELECT * FROM ") + relation.getLinkTable() + " WHERE " +
        relation.getLinkLocalColumn() + " = ? AND " +
        relation.getLinkTargetColumn() + " = ?";
    String[] selectionArgs = new String[] { 
        row.getInteger(relation.getLocalKey()).toString(), 
        targetId.toString() };
    Cursor cursor = DatabaseManager.getInstance().query(sql, selectionArgs);
    // True when at least one link row matches both ids.
    Boolean exist = cursor.moveToFirst();
    cursor.close();
    return exist;
  }
  
  /**
   * Example: the list was [x, y] and is now [y, z]: insertLinks adds the link to z, then
   * UnlistedLinkQuery removes the link to x. Target rows are kept.
   */
  private static void update(Row row) {
    updateRow(row);
    insertLinks(row);
    deleteLinks(row, new UnlistedLinkQuery());
  }
  
  /**
   * Example: id PRIMARY_AT_INC = 5 and name "a" give UPDATE t SET name = ? WHERE id = ? with
   * arguments ["a", 5]. The autoincrement column needs an Integer value, since unboxing null into
   * id throws NullPointerException.
   */
  private static void updateRow(Row row) {
    String sql = new String("UPDATE ");
    ArrayList<Object> rowValues = new ArrayList<Object>();
    Table table = row.getTable();
    
    sql += table.getName() + " SET ";
    boolean first = false;
    String condition = null;
    int id = 0;
    
    for (Column column : table.getColumns()) {
      if (PrimaryKeyMode.PRIMARY_AT_INC == column.getKeyMode()) {
        condition = column.getName();
        id = row.getInteger(column.getName());
      } else {
        if (first)
          sql += ", ";
        first = true;        
        sql += column.getName();
        rowValues.add(row.getValue(column.getName()));
        sql += " = ?";
      }
    }
    // The key value is added last, matching the placeholder after WHERE.
    sql += " WHERE " + condition + " = ?";
    rowValues.add(id);
    DatabaseManager.getInstance().acquire();
    try {
      DatabaseManager.getInstance().execute(sql, rowValues.toArray());
    } finally {
      DatabaseManager.getInstance().release();
    }
  }
  
  /**
   * linkQuery picks which pairs to remove, and each pair is deleted on its own by both ids. The
   * cursor must expose linkLocalColumn and linkTargetColumn by name.
   */
  private static void deleteLinks(Row row, LinkQuery linkQuery) {
    DatabaseManager.getInstance().acquire();
    try {
      for (Relation relation : row.getTable().getRelations()) {
        // find all links
        Cursor links = linkQuery.query(row, relation);
        
        // delete all links
        if (links.moveToFirst()) {
          do {
            deleteLink(
                relation,
                links.getInt(
                    links.getColumnIndex(relation.getLinkLocalColumn())),
                links.getInt(
                    links.getColumnIndex(relation.getLinkTargetColumn()))
          );
          } while (links.moveToNext());
        }
        links.close();
      }
    } finally {
      DatabaseManager.getInstance().release();
    }
  }
  
  private static void deleteLink(
      Relation relation, 
      int localId,
      int targetId
  ) {
    String sql = new String("DELETE FROM ") + relation.getLinkTable() + " WHERE " +
        relation.getLinkLocalColumn() + " = ? AND " +
        relation.getLinkTargetColumn() + " = ?";
    Object[] elements = new Object[] { localId, targetId };
    DatabaseManager.getInstance().execute(sql, elements);
  }
  
  /**
   * The first PRIMARY_AT_INC column identifies the row. Links it owns are removed through
   * OwnerLinkQuery, which reads the key from the in-memory row, while target rows stay.
   */
  private static void deleteRecord(Row row) {
    String condition = null;
    int id = 0;
    for (Column column : row.getTable().getColumns()) {
      if (PrimaryKeyMode.PRIMARY_AT_INC == column.getKeyMode()) {
        condition = column.getName();
        id = row.getInteger(column.getName());
        break;
      }
    }
    deleteRowById(row, condition, id);
    deleteLinks(row, new OwnerLinkQuery());
  }
  
  private static void deleteRowById(Row row, String key, int id) {
    String sql = new String("DELETE FROM ") + row.getTable().getName() + " WHERE " +
        key + " = ?";
    Object[] elements = new Object[] { id };
    DatabaseManager.getInstance().acquire();
    try {
      DatabaseManager.getInstance().execute(sql, elements);
    } finally {
      DatabaseManager.getInstance().release();
    }
  }
  
  /**
   * Yields SELECT columns FROM table, then WHERE if a where clause exists, then ORDER BY if orders
   * exist. Where arguments are bound through toString, so none may be null.
   */
  private static Cursor executeQuery(Query query) {
    // Empty when there is no where clause, so the query then binds nothing.
    String[] parameters = new String[]{};
    String sql = buildSelect(query);
    if (query.getWhere() != null) {
      sql += " " + buildWhere(query);

      Object[] params = query.getWhere().getArguments();
      parameters = new String[params.length];
      for (int i = 0; i < parameters.length; i++) {
        parameters[i] = params[i].toString();
      }
    }
    if (query.getOrders() != null) {
      sql += " " + buildOrderBy(query);
    }
    return DatabaseManager.getInstance().query(sql, parameters);
  }
  
  /**
   * Columns are listed in getColumns order, which Row's cursor constructor reads by index.
   */
  private static String buildSelect(Query query) {
    String sql = new String("SELECT ");
    Table table = query.getTable();
    boolean first = false;
    
    for (Column column : table.getColumns()) {

      if (first) sql += ", ";
      first = true;
      sql += column.getName();
    }

    sql += " FROM " + table.getName();
    return sql;
  }

  // replaces comparisons with "relation.@count" by a count of links
  // and comparisons with "relation" by a subquery through the link table
  private static String buildWhere(Query query) {
    // Each pattern accepts name = ? or ? = name, with any spaces around =, and the replacement
    // keeps the ?, so argument order is unchanged. When one condition uses both forms of the same
    // relation, only the count form is rewritten.
    String where = query.getWhere().getCondition();
    for (Relation relation : query.getTable().getRelations()) {
      if (where.contains(relation.getName() + ".@count")) {
        // Example: tags.@count = ? over link table t_tags becomes (SELECT ABS(COUNT(*)) FROM
        // t_tags WHERE owner = id) = ABS(?).
        String count = countCondition(relation);
        where = where.replaceAll(String.format("(%s *= *\\?|\\? *= *%s)", relation.getName() + "\\.@count", relation.getName() + "\\.@count"), count);
      } else if(where.contains(relation.getName())) {
        // Example: tags = ? becomes id IN (SELECT owner FROM t_tags WHERE tag = (SELECT rowid FROM
        // tags WHERE name = ?)).
        String searchIn = inCondition(relation);
        where = where.replaceAll(String.format("(%s *= *\\?|\\? *= *%s)", relation.getName(), relation.getName()), searchIn);
      }
    }
    return "WHERE " + where;
  }
  
  /**
   * localKey is not qualified, so it refers to the outer table's column and the count is taken per
   * outer row.
   */
  private static String countCondition(Relation relation) {
    String condition = "(SELECT ABS(COUNT(*)) FROM " + relation.getLinkTable() + 
        " WHERE " + relation.getLinkLocalColumn() + " = " + relation.getLocalKey() +
        ") = ABS(?)";
    return condition;
  }
  
  private static String inCondition(Relation relation) {
    String condition =
        relation.getLocalKey() + " IN (" +
        "SELECT " + relation.getLinkLocalColumn() + " FROM " + relation.getLinkTable() +
        " WHERE " + relation.getLinkTargetColumn() + " = (" +
        "SELECT " + relation.getTargetKey() + " FROM " + relation.getTargetTable() +
        " WHERE " + relation.getTargetColumn() + " = ?" +
        "))";

    return condition;
  }

  /**
   * Each OrderClause column name is pasted in as given, followed by ASC or DESC.
   */
  private static String buildOrderBy(Query query) {
    String sql = new String("ORDER BY ");
    boolean first = false;
    
    for (OrderClause orderBy : query.getOrders()) {
      if (first) sql += ", ";
      first = true;
      sql += orderBy.getColumn() + (orderBy.isAscending() ? " ASC" : " DESC");
    }
    return sql;
  }
  
  /**
   * Returns targetKey and targetColumn of every target linked to the row. The local key may be any
   * non-null value, since it is bound as its toString text.
   */
  private static Cursor queryLinks(Relation relation, Row row) {
    String sql = new String("SELECT ") + relation.getTargetKey() + ", " + relation.getTargetColumn() +
        " FROM " + relation.getTargetTable() + " WHERE " + relation.getTargetKey() +
        " IN (SELECT " + relation.getLinkTargetColumn() + " FROM " + relation.getLinkTable() +
        " WHERE " + relation.getLinkLocalColumn() + " = ?)";
    
    String[] selectionArgs = new String[] { row.getValue(relation.getLocalKey()).toString() };
    Cursor links = DatabaseManager.getInstance().query(sql, selectionArgs);
    return links;
  }
}
