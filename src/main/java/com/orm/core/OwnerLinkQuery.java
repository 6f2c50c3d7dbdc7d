/*
 * Selects every link pair whose local column equals the row's local key, so deleteLinks removes
 * all links the row owns.
 */
package com.orm.core;

import android.database.Cursor;

class OwnerLinkQuery implements LinkQuery {
  @Override
  public Cursor query(Row row, Relation relation) {
    String sql = new String("SELECT ") + relation.getLinkLocalColumn() + ", " + relation.getLinkTargetColumn()
        + " FROM " + relation.getLinkTable() + " WHERE " + relation.getLinkLocalColumn()
        + " = ?";
    
    // The local key value must be a non-null Integer, bound as its decimal text.
    String[] selectionArgs = new String[] { 
        row.getInteger(relation.getLocalKey()).toString() 
    };
    
    return DatabaseManager.getInstance().query(sql, selectionArgs);
  }

}
