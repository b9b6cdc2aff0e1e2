// Stand-in helper for Android's system content providers (Contacts, CallLog, SMS), which Robolectric lacks:
// a ContentProvider over its own in-memory SQLite database. Each URI is routed to the table or view it reads,
// the table it writes and the condition the URI itself adds; selection, arguments and sort order are the caller's.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public abstract class SqliteProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** CREATE statements of the provider's tables, views and triggers. */
    protected abstract String[] schema();

    /** {table or view read, table written, condition from the URI or null}. */
    protected abstract String[] route(Uri uri);

    /** Lets a provider complete the values it is given (as the real provider derives columns). */
    protected void complete(ContentValues values) {
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] r = route(uri);
        return db.query(r[0], projection, and(r[2], selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        complete(values);
        long id = db.insert(route(uri)[1], "_id", values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] r = route(uri);
        complete(values);
        return db.update(r[1], values, and(r[2], selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] r = route(uri);
        return db.delete(r[1], and(r[2], selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The condition of a URI ending in a row id ("_id=N"), or null. */
    protected static String idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? "_id=" + last : null;
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) return b;
        if (TextUtils.isEmpty(b)) return a;
        return "(" + a + ") AND (" + b + ")";
    }
}
