/*
 * Selects the row's link pairs whose target value is no longer in the row's list, so update can
 * delete them. The first argument is the row's local key, and each listed value follows with its
 * own placeholder: values x and y give IN (?, ?) with arguments [key, x, y].
 */
package com.orm.core;

import android.database.Cursor;

import java.util.ArrayList;

class UnlistedLinkQuery implements LinkQuery {
  @Override
  public Cursor query(Row row, Relation relation)
  {
    // select id, id_b from a_b where id = ? and id_b not in 
    // (select rowid from b where url in (?, ?))
    String sql = new String("SELECT ") + relation.getLinkLocalColumn() + ", " + relation.getLinkTargetColumn()
        + " FROM " + relation.getLinkTable() + " WHERE " + relation.getLinkLocalColumn()
        + " = ? AND " + relation.getLinkTargetColumn() + " NOT IN (" +
        "SELECT " + relation.getTargetKey() + " FROM " + relation.getTargetTable() +
        " WHERE " + relation.getTargetColumn() + " IN (";
    
    // With an empty list the SQL ends in IN (), which SQLite accepts as matching nothing, so NOT
    // IN selects every link of the row.
    ArrayList<Object> relationIds = row.getList(relation.getName());
    String[] selectionArgs = new String[relationIds.size() + 1];
    selectionArgs[0] = row.getInteger(relation.getLocalKey()).toString();
    int i = 1;
    boolean first = false;
    for (Object obj : relationIds) {
      if (first) sql += ", ";
      first = true;
      sql += "?";
      selectionArgs[i++] = obj.toString();
    }
    // Closes the IN list and the NOT IN subquery.
    sql += "))";

    return DatabaseManager.getInstance().query(sql, selectionArgs);
  }
}
