/*
 * Follows debug logs from collection to upload. LogCollector stores one row per payment in the log
 * provider and requests a manual sync of the log authority. SyncAdapter then posts the current
 * user's rows to the local PaymentsServer and deletes those whose upload the server accepted.
 * setUp registers the authority, starts a server and builds ACPrivateAPI, and tearDown stops the
 * server. storedPaymentIds reads back the payment_id of every row still stored.
 */
package com.torbero.sdk.internal.sync;

import static com.torbero.sdk.PaymentsStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbero.paymentsserver.PaymentsServer;
import com.torbero.sdk.PaymentsStandIn;
import com.torbero.sdk.R;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.internal.utils.LogCollector;
import com.torbero.sdk.internal.utils.SyncUtils;
import com.torbero.sdk.internal.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogSyncTest {

    private PaymentsServer server;
    private Context context;
    private ContentResolver resolver;
    private ACPrivateAPI api;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LogContract.setContentAuthority(context.getString(R.string.sync_account_type),
                context.getString(R.string.log_content_authority));
        resolver = context.getContentResolver();
        server = PaymentsStandIn.start();
        api = ACPrivateAPI.create(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the payment_id of each remaining row in query order. The second test relies on that
     * order to compare against "[pay-2, pay-3]".
     */
    private List<String> storedPaymentIds() {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = resolver.query(LogContract.LogEntry.getContentUri(), null, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow(LogContract.LogEntry.COLUMN_NAME_PAYMENT_ID)));
            }
        }
        return ids;
    }

    @Test
    public void collectedLogsAreStoredAndASyncOfTheLogAuthorityIsRequested() throws Exception {
        User user = new Gson().fromJson("{\"id\":\"u1\"}", User.class);
        // The collector is bound to the user's id and to the API it hands to the sync.
        LogCollector collector = new LogCollector(user.getID(), api);
        collector.addEntry("charge started");
        // The arguments are stored as follows: "p1" as payment_id, "o1" as order_id, then
        // terminal_log and payment_type. The collected entries become app_log.
        collector.collectLogs(context, "p1", "o1", "terminal says ok", "card", user);

        // Storing the row and requesting the sync happen asynchronously, so the test waits until
        // Robolectric has recorded a sync status for this account and authority.
        await(() -> ShadowContentResolver.getStatus(SyncUtils.getAccount(), LogContract.getContentAuthority()) != null);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(SyncUtils.getAccount(),
                LogContract.getContentAuthority());
        // Exactly one request was made, and it carried the SYNC_EXTRAS_MANUAL flag.
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        try (Cursor cursor = resolver.query(LogContract.LogEntry.getContentUri(), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            assertEquals("u1", row.getAsString("user_id"));
            assertEquals("o1", row.getAsString("order_id"));
            assertEquals("terminal says ok", row.getAsString("terminal_log"));
            // No print log was passed, so the column holds an empty string.
            assertEquals("", row.getAsString("print_log"));
            assertEquals("card", row.getAsString("payment_type"));
            // Each app_log line has a prefix before the message and ends in a newline, so only the
            // tail is compared.
            assertTrue(row.getAsString("app_log").endsWith(" charge started\n"));
            // created_at must be in the API date format, which parseAPIDateString reads back.
            assertNotNull(Utils.parseAPIDateString(row.getAsString("created_at")));
        }

        // The next payment's row holds only the entries added since.
        collector.addEntry("charge ended");
        collector.collectLogs(context, "p2", "o2", "", "card", user);
        // The second row is also written asynchronously, so the test waits for the count of two.
        await(() -> storedPaymentIds().size() == 2);
        try (Cursor cursor = resolver.query(LogContract.LogEntry.getContentUri(), new String[]{"app_log"},
                "payment_id = ?", new String[]{"p2"}, null)) {
            cursor.moveToFirst();
            assertTrue(cursor.getString(0).endsWith(" charge ended\n"));
            // The earlier entry is absent, so collecting a payment clears the buffer it collected
            // from.
            assertFalse(cursor.getString(0).contains("charge started"));
        }
    }

    @Test
    public void aSyncUploadsTheCurrentUsersRowsAndDeletesOnlyThoseAnswered201() throws Exception {
        // A fixed timestamp lets the uploaded createdAt be compared with the stored one.
        String createdAt = Utils.serializeDateToAPIFormat(new Date(1_600_000_000_000L));
        // The server refuses a log of a payment it doesn't know.
        for (String[] row : new String[][]{{"u1", ""}, {"u2", "pay-2"}, {"u1", "pay-3"}}) {
            ContentValues values = new ContentValues();
            values.put("user_id", row[0]);
            values.put("payment_id", row[1]);
            values.put("app_log", "log of " + row[1]);
            values.put("created_at", createdAt);
            resolver.insert(LogContract.LogEntry.getContentUri(), values);
        }
        // The collector of the current user's charge session hands the sync its user and uploader.
        new LogCollector("u1", api);
        // Signing in gives the API its session before the sync posts to debug/logs.
        PaymentsStandIn.signIn(api);

        String authority = LogContract.getContentAuthority();
        // onPerformSync is called directly on the test thread, so the server's requests and the
        // remaining rows can be checked as soon as it returns.
        new SyncAdapter(context, true).onPerformSync(SyncUtils.getAccount(), new Bundle(), authority,
                resolver.acquireContentProviderClient(authority), new SyncResult());

        // Two posts means both u1 rows were sent and the u2 row was not.
        assertEquals(2, server.requests().stream().filter("POST debug/logs"::equals).count());
        // The first logged body is the row with the empty payment id, so its application log is
        // "log of " followed by nothing.
        JsonObject log = JsonParser.parseString(server.logs().get(0)).getAsJsonObject().getAsJsonObject("debugLog");
        assertEquals("log of ", log.get("applicationLog").getAsString());
        assertEquals(createdAt, log.get("createdAt").getAsString());
        // Only the accepted row was deleted, leaving the other user's row and the refused one.
        assertEquals("[pay-2, pay-3]", storedPaymentIds().toString());
    }
}
