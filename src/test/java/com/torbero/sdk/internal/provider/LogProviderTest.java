/*
 * Exercises the log ContentProvider through a ContentResolver. It covers routing of the entries
 * collection and of single-entry URIs, their MIME types, and how a caller's selection combines
 * with the id of a single entry in query, update and delete. setUp registers the authority on
 * LogContract before asking for the entries URI, which is then built with that authority. The
 * insert and count helpers wrap the resolver calls that the tests repeat.
 */
package com.torbero.sdk.internal.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torbero.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogProviderTest {

    private ContentResolver resolver;
    private Uri entries;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // This runs first so that getContentUri below, and the unknown URI in the second test, use
        // the authority from the app's resources.
        LogContract.setContentAuthority(context.getString(R.string.sync_account_type),
                context.getString(R.string.log_content_authority));
        resolver = context.getContentResolver();
        entries = LogContract.LogEntry.getContentUri();
    }

    private Uri insert(String userId, String paymentId) {
        ContentValues values = new ContentValues();
        values.put(LogContract.LogEntry.COLUMN_NAME_USER_ID, userId);
        values.put(LogContract.LogEntry.COLUMN_NAME_PAYMENT_ID, paymentId);
        return resolver.insert(entries, values);
    }

    private int count(Uri uri, String selection, String... selectionArgs) {
        // try-with-resources closes the cursor even when an assertion fails. The query is expected
        // to return a cursor, not null, for known URIs.
        try (Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void entriesAndSingleEntriesAreRoutedWithTheCallersSelectionAdded() {
        Uri first = insert("u1", "p1");
        insert("u2", "p2");

        // The first row of a fresh database gets id 1, and insert returns the collection URI with
        // that id appended.
        assertEquals(entries + "/1", first.toString());
        assertEquals(LogContract.LogEntry.CONTENT_TYPE, resolver.getType(entries));
        assertEquals(LogContract.LogEntry.CONTENT_ITEM_TYPE, resolver.getType(first));

        assertEquals(2, count(entries, null));
        assertEquals(1, count(first, null));
        // The caller's selection narrows a single entry, never widens it.
        assertEquals(0, count(first, "user_id=?", "u2"));
        // An always-true selection still matches only the one row, so the entry's id is combined
        // with the caller's selection instead of being replaced by it.
        assertEquals(1, count(first, "1=1 OR 1=1"));
        // The id is bound as a value, not pasted into the SQL.
        assertEquals(0, count(Uri.withAppendedPath(entries, "0 OR 1=1"), null));

        ContentValues orderId = new ContentValues();
        orderId.put(LogContract.LogEntry.COLUMN_NAME_ORDER_ID, "o9");
        // The entry belongs to u1, so adding "user_id=u2" matches nothing and no row is updated.
        assertEquals(0, resolver.update(first, orderId, "user_id=?", new String[]{"u2"}));
        assertEquals(1, resolver.update(first, orderId, null, null));
        // With no selection, an update on the collection URI reaches both rows.
        assertEquals(2, resolver.update(entries, orderId, null, null));
        assertEquals(2, count(entries, "order_id=?", "o9"));

        // A delete on the collection honours the selection and removes only the p2 row.
        assertEquals(1, resolver.delete(entries, "payment_id=?", new String[]{"p2"}));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(0, count(entries, null));
    }

    @Test
    public void unknownUrisAndInsertsIntoAnEntryAreRefused() {
        // The "payments" path is not routed by the provider, so every operation on it throws
        // UnsupportedOperationException.
        Uri unknown = Uri.parse("content://" + LogContract.getContentAuthority() + "/payments");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.getType(unknown));
        Uri first = insert("u1", "p1");
        // A single-entry URI accepts query, update and delete, but an insert into it is refused.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(first, new ContentValues()));
    }
}
