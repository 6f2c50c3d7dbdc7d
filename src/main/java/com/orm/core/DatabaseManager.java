package com.orm.core;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the one SQLite connection of the app. acquire and release pair up and nest; the
 * connection is only closed or replaced while no other thread holds it.
 */
public class DatabaseManager {
  private static DatabaseManager instance = new DatabaseManager();

  private final ReentrantLock lock = new ReentrantLock();
  private Context context;
  private String name;
  private SchemaCallback schema;
  private int version;
  private SQLiteDatabase db;

  private DatabaseManager() {
  }

  public static DatabaseManager getInstance() {
    return instance;
  }

  public void open(Context context, String name, SchemaCallback schema, int version) {
    acquire();
    try {
      this.context = context.getApplicationContext();
      this.name = name;
      this.schema = schema;
      this.version = version;
      if (db != null) db.close();
      db = this.context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
      int oldVersion = db.getVersion();
      db.beginTransaction();
      try {
        HashMap<String, String> columns = schema.getColumnLists();
        for (HashMap.Entry<String, String> create : schema.getCreateStatements().entrySet()) {
          String table = create.getKey();
          boolean exists = DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[] { table }) > 0;
          if (exists && oldVersion != version) {
            // Rows of a table that changed with the version are copied into the new one.
            db.execSQL("ALTER TABLE " + table + " RENAME TO old_" + table);
            db.execSQL(create.getValue());
            db.execSQL("INSERT INTO " + table + " (" + columns.get(table) + ") SELECT " + columns.get(table) + " FROM old_" + table);
            db.execSQL("DROP TABLE old_" + table);
          } else if (!exists) {
            db.execSQL(create.getValue());
          }
        }
        db.setVersion(version);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      release();
    }
  }

  public Cursor query(String sql) {
    return query(sql, new String[] {});
  }

  public Cursor query(String sql, String[] args) {
    return db.rawQuery(sql, args);
  }

  public void execute(String sql, Object[] args) {
    db.execSQL(sql, args);
  }

  public void acquire() {
    lock.lock();
  }

  public void release() {
    lock.unlock();
  }

  // reopens the connection after an error, dropping this thread's holds and open transaction
  public void reset() {
    while (lock.isHeldByCurrentThread()) {
      lock.unlock();
    }
    open(context, name, schema, version);
  }

  // no observer is registered anywhere in the app; kept as the hook after a successful write
  public void notifyChanged() {
  }

  public void beginTransaction() {
    acquire();
    db.beginTransaction();
  }

  // writers never mark success themselves, so ending a transaction commits it
  public void endTransaction() {
    try {
      db.setTransactionSuccessful();
      db.endTransaction();
    } finally {
      release();
    }
  }

  // copies the database file into dirPath
  public boolean backup(String dirPath) {
    acquire();
    try {
      db.close();
      return copy(context.getDatabasePath(name), new File(dirPath, name));
    } finally {
      db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
      release();
    }
  }

  // replaces the database with an empty one; the caller opens it again to create the tables
  public boolean create(Context context) {
    acquire();
    try {
      db.close();
      context.deleteDatabase(name);
      db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
      return true;
    } finally {
      release();
    }
  }

  // puts the database saved by backup back in place and reopens it
  public void restore(String dirPath) {
    acquire();
    try {
      db.close();
      copy(new File(dirPath, name), context.getDatabasePath(name));
    } finally {
      open(context, name, schema, version);
      release();
    }
  }

  private static boolean copy(File from, File to) {
    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
      byte[] buf = new byte[8192];
      int size;
      while ((size = in.read(buf)) > 0) {
        out.write(buf, 0, size);
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }
}
