/*
 * Yields the link-table pairs of one row for one relation.
 */
package com.orm.core;

import android.database.Cursor;

interface LinkQuery {
  public Cursor query(
      Row row, 
      Relation relation
  );
}
