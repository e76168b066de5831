/*
 * Serves MediaStore URIs in tests, with one in-memory SQLite table for every collection and one
 * cache file per row id. insert adds a row tagged with the URI path as its collection; openFile
 * reads or writes media-<id>. query first copies each file's length into _size, then filters by
 * collection plus the caller's selection. delete removes rows only, update always reports 0 rows
 * and getType returns null.
 */
package com.synezo.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// The host's media provider (authority "media"), which Robolectric lacks: rows in SQLite, bytes in files.
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        // A null path gives an in-memory database that lives only as long as the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, date_modified INTEGER, _size INTEGER)");
        return true;
    }

    private File file(long id) {
        // Bytes written through openFile go here, outside the database.
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    private static String where(String selection) {
        // The caller's selection is parenthesised, so an OR inside it cannot escape the collection
        // filter.
        return "collection = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        // The collection path is argument 1 and the caller's arguments follow: ["a"] becomes
        // [path, "a"].
        String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        all[0] = uri.getPath();
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String order) {
        // Sizes are refreshed on every query because writes through openFile never touch the row.
        try (Cursor ids = db.rawQuery("SELECT _id FROM media", null)) {
            while (ids.moveToNext()) {
                db.execSQL("UPDATE media SET _size = ? WHERE _id = ?", new Object[] {file(ids.getLong(0)).length(), ids.getLong(0)});
            }
        }
        return db.query("media", projection, where(selection), args(uri, selectionArgs), null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        values.put("collection", uri.getPath());
        // Stored in seconds, as MediaStore's date_modified is.
        values.put("date_modified", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("media", null, values));
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("media", where(selection), args(uri, selectionArgs));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode("w") creates the file; reading an id never written throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override public String getType(Uri uri) { return null; }
}
