/*
 * Serves one SQLite table of log rows through a ContentProvider, using a collection URI
 * ("entries") and a single-row URI ("entries/<id>"). onCreate builds the database helper and
 * registers both URI patterns under an authority read from a string resource. Each operation
 * matches the URI to a route and builds its SQL through SelectionBuilder; insert, update and
 * delete then notify observers of the request URI. insert builds the URI it returns from
 * LogContract's runtime authority, so that value and the resource string must agree for returned
 * URIs to resolve back here.
 */
package com.torbero.sdk.internal.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torbero.sdk.R;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.SelectionBuilder;

/**
 * Provides access to a database of log files. Each log file has a log text, payment ID and order ID.
 */
public class LogProvider extends ContentProvider {
    /**
     * Created in onCreate; SQLiteOpenHelper opens or creates the database file only when a
     * readable or writable database is first requested.
     */
    LogDatabase mDatabaseHelper;

    /**
     * Constants for the Uri matcher
     */
    public static final int ROUTE_ENTRIES = 1;
    /**
     * Route codes returned by uriMatcher.match; anything unregistered yields NO_MATCH (-1) and
     * falls to each switch's default branch.
     */
    public static final int ROUTE_ENTRIES_ID = 2;
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * (Re)initializes the Uri matcher
     * @param authority the content authority
     */
    private void init(final String authority) {
        // All URIs served by the provider.
        uriMatcher.addURI(authority, "entries", ROUTE_ENTRIES);
        // "*" matches any text in one segment, so entries/abc is routed as a single entry; its _ID
        // comparison then simply finds no row.
        uriMatcher.addURI(authority, "entries/*", ROUTE_ENTRIES_ID);

    }

    /**
     * Initializes the content provider.
     */
    @Override
    public boolean onCreate() {
        final Context c = getContext();
        mDatabaseHelper = new LogDatabase(c); // New database helper object

        // The authority comes from resources, not LogContract, so both must be configured to the
        // same value.
        init(c.getResources().getString(R.string.log_content_authority));
        return true;
    }

    /**
     * Determine the mime type for entries returned by a given URI.(required)
     * */
    @Override
    public String getType(Uri uri) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case ROUTE_ENTRIES:
                return LogContract.LogEntry.CONTENT_TYPE;
            case ROUTE_ENTRIES_ID:
                return LogContract.LogEntry.CONTENT_ITEM_TYPE;
            default:
                // Unregistered URIs are rejected with an exception rather than a null type.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
    /**
     * Perform a database query by URI.<p/>
     *
     * Currently supports returning all entries (/entries) and individual entries by ID
     * (/entries/{ID}).(required)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        final int match = uriMatcher.match(uri);
        switch (match) {
            // No break on purpose: the id condition is added to the builder first, then control
            // falls into ROUTE_ENTRIES to set the table and add the caller's selection.
            case ROUTE_ENTRIES_ID:
                // Return a single entry, by ID.
                String id = uri.getLastPathSegment();
                // The id is bound as an argument, not spliced into the SQL text.
                builder.where(BaseColumns._ID + "=?", id);
            case ROUTE_ENTRIES:
                // Return all known entries.
                builder.table(LogContract.LogEntry.TABLE_NAME)
                        .where(selection, selectionArgs);
                Cursor c = builder.query(db, projection, sortOrder);
                // Note: Notification URI must be manually set here for loaders to correctly
                // register ContentObservers.
                Context ctx = getContext();
                // Ties the cursor to the request URI so the notifyChange calls in insert, update
                // and delete reach observers of this result.
                c.setNotificationUri(ctx.getContentResolver(), uri);
                return c;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Insert a new entry into the database.(required)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        long id;
        switch (match) {
            case ROUTE_ENTRIES:
                // insertOrThrow throws an SQLException on failure instead of returning -1, so any
                // id reaching the next line is a real row id.
                id = db.insertOrThrow(LogContract.LogEntry.TABLE_NAME, null, values);
                Uri newUri = Uri.parse(LogContract.LogEntry.getContentUri() + "/" + id);
                Logger.i("LogProvider.inserted log, paymentID: " + values.getAsString(LogContract.LogEntry.COLUMN_NAME_PAYMENT_ID));
                // Notifies the collection URI; passing false for syncToNetwork means an insert
                // alone does not ask the sync framework to upload.
                getContext().getContentResolver().notifyChange(uri, null, false);
                return newUri;
            case ROUTE_ENTRIES_ID:
                // New rows are only created through the collection URI, since their id is assigned
                // by SQLite.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw  new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Delete an entry by database by URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int count;
        switch (match) {
            case ROUTE_ENTRIES:
                count = builder.table(LogContract.LogEntry.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_ENTRIES_ID:
                // Deleting by id still applies any caller selection as a further condition on the
                // same builder.
                String id = uri.getLastPathSegment();
                count = builder.table(LogContract.LogEntry.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Update an entry in the database by URI.(required)
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int count;
        switch (match) {
            case ROUTE_ENTRIES:
                count = builder.table(LogContract.LogEntry.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_ENTRIES_ID:
                String id = uri.getLastPathSegment();
                // Mirrors delete: id condition first, then any caller selection, on the same
                // builder.
                count = builder.table(LogContract.LogEntry.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Notifies regardless of how many rows changed.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Database helper which creates/upgrades the database and provides access to it.
     */
    static class LogDatabase extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
         */
        public static final int DATABASE_VERSION = 3;
        public static final String DATABASE_NAME = "log.db";
        private static final String TYPE_TEXT = " TEXT";
        private static final String COMMA_SEP = ",";
        /**
         * Schema: an integer primary key _ID, then eight TEXT columns; created_at is stored as
         * text.
         */
        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + LogContract.LogEntry.TABLE_NAME + " (" +
                        LogContract.LogEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                        LogContract.LogEntry.COLUMN_NAME_USER_ID + TYPE_TEXT + COMMA_SEP +
                        LogContract.LogEntry.COLUMN_NAME_PAYMENT_ID + TYPE_TEXT + COMMA_SEP +
                        LogContract.LogEntry.COLUMN_NAME_ORDER_ID + TYPE_TEXT + COMMA_SEP +
                        LogContract.LogEntry.COLUMN_NAME_APPLICATION_LOG + TYPE_TEXT + COMMA_SEP +
                        LogContract.LogEntry.COLUMN_NAME_PRINT_LOG + TYPE_TEXT + COMMA_SEP +
                        LogContract.LogEntry.COLUMN_NAME_PAYMENT_TYPE + TYPE_TEXT + COMMA_SEP +
                        LogContract.LogEntry.COLUMN_NAME_TERMINAL_LOG + TYPE_TEXT + COMMA_SEP +
                        LogContract.LogEntry.COLUMN_NAME_CREATED_AT + TYPE_TEXT +
                        ")";

        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + LogContract.LogEntry.TABLE_NAME;

        public LogDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table with every stored row, including rows not yet uploaded,
            // then recreates it empty.
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }
    }

}
