/*
 * Exposes custom files read-only by a numeric id taken from the URI's second path segment. query
 * rebuilds a one-row SQLite table holding a display name from the first segment and the file's
 * size, then returns a cursor over it. insert, update and delete change nothing, and getType
 * always reports image/jpeg.
 */
package com.lorletia.shotnote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class SNContentProvider extends ContentProvider {
    public static String AUTHORITY = "com.lorletia.shotnote.sncontentprovider";

    private DatabaseHelper mDbHelper;

    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    public String getType(Uri uri) {
        return "image/jpeg";
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if(2 > seg.size()) {
            // With fewer than two segments there is no id, so a relative path named Nothing is
            // opened instead.
            return ParcelFileDescriptor.open(new File("Nothing"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // For a path like /note.jpg/12 the segments are note.jpg and 12, giving id 12; a segment
        // that is not numeric throws NumberFormatException from new Integer.
        return ParcelFileDescriptor.open(SNDataManager.customFile(getContext(), new Integer(seg.get(1)).intValue()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The table is emptied first so it holds only the row for this URI; this method indexes
        // two segments without checking their count.
        db.execSQL("DELETE FROM content");

        List<String> seg = uri.getPathSegments();
        db.execSQL("INSERT INTO content (_display_name, _size) VALUES (?, ?)",
                   new String[] {seg.get(0), String.format("%d", SNDataManager.customFile(getContext(), new Integer(seg.get(1)).intValue()).length())});
        db.close();

        SQLiteDatabase readonlyDB = mDbHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("content");
        // Projection, selection and arguments apply to that single row, with no grouping or
        // ordering.
        return builder.query(readonlyDB, projection, selection, selectionArgs, null, null, null);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, SNGlobal.DATABASE_NAME_CONTENT, null, SNGlobal.DATABASE_VERSION_CONTENT);
        }

        public void onCreate(SQLiteDatabase db) {
            // The column names match OpenableColumns DISPLAY_NAME and SIZE, which clients read
            // from a cursor when opening a file.
            db.execSQL("CREATE TABLE content (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                       +"_display_name TEXT,"
                       +"_size INTEGER)");
        }

        public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        }
    }

}
