/*
 * Serves the media store authority for a run from an in-memory SQLite table of audio rows, so
 * content-resolver queries and inserts reach a real database. Phone registers it, which runs
 * onCreate before any query, and calls shutdown at the end. insert adds title_key from the title,
 * while delete, update and getType do nothing.
 */
package example;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's media store: its audio rows in a database, queried as the platform's provider does.
 */
public final class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, which is lost when closed.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER, title_key TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The title is required. title_key is its lower case, so Song stores song, and the
        // returned URI ends in the new row id.
        values.put("title_key", values.getAsString("title").toLowerCase());
        return Uri.withAppendedPath(uri, String.valueOf(database.insert("audio", null, values)));
    }

    @Override
    public void shutdown() {
        database.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
