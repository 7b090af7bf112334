/*
 * Uploads stored log rows for the current user to a server, one HTTP request per row, deleting
 * each row once its upload answers 201. setUserId and setAPI fill static fields shared by every
 * instance and must run before a sync, or onPerformSync returns without doing anything. Rows are
 * read and deleted through the app's ContentResolver using LogContract's URI, so LogContract's
 * authority must already be set. Failed rows stay in the table and are retried on the next sync.
 */
package com.torbero.sdk.internal.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.torbero.sdk.internal.api.DebugUploader;
import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.internal.utils.Logger;
import com.android.volleyex.Network;
import com.android.volleyex.NetworkResponse;
import com.android.volleyex.Request;
import com.android.volleyex.VolleyError;
import com.android.volleyex.toolbox.BasicNetwork;
import com.android.volleyex.toolbox.HurlStack;

import java.net.HttpURLConnection;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "SyncAdapter";

    // Columns
    public static final int COLUMN_ID = 0;
    /**
     * Indexes into PROJECTION; each must equal its column's position in that array, which is not
     * the table's column order.
     */
    public static final int COLUMN_PAYMENT_ID = 1;
    public static final int COLUMN_ORDER_ID = 2;
    public static final int COLUMN_APPLICATION_LOG = 3;
    public static final int COLUMN_TERMINAL_LOG = 4;
    public static final int COLUMN_PRINT_LOG = 5;
    public static final int COLUMN_PAYMENT_TYPE = 6;
    public static final int COLUMN_CREATED_AT = 7;

    // Projection array
    private static final String[] PROJECTION = new String []{
            LogContract.LogEntry._ID,
            LogContract.LogEntry.COLUMN_NAME_PAYMENT_ID,
            LogContract.LogEntry.COLUMN_NAME_ORDER_ID,
            LogContract.LogEntry.COLUMN_NAME_APPLICATION_LOG,
            LogContract.LogEntry.COLUMN_NAME_TERMINAL_LOG,
            LogContract.LogEntry.COLUMN_NAME_PRINT_LOG,
            LogContract.LogEntry.COLUMN_NAME_PAYMENT_TYPE,
            LogContract.LogEntry.COLUMN_NAME_CREATED_AT
    };

    /**
     * Used for both query and delete instead of the ContentProviderClient that onPerformSync
     * receives.
     */
    private final ContentResolver contentResolver;

    /**
     * Static, so a value set once is used by every SyncAdapter instance in the process; null makes
     * each sync abort.
     */
    private static DebugUploader api;
    private static String userId;

    public SyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    public SyncAdapter(final Context context, final boolean autoInitialize, final boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        contentResolver = context.getContentResolver();
    }

    public static void setUserId(final String id) {
        userId = id;
    }

    public static void setAPI(final DebugUploader apiInstance) {
        api = apiInstance;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient,
                              SyncResult syncResult) {
        // An aborted sync returns without recording anything in syncResult.
        if (userId == null || api == null) {
            Logger.e("Aborting log sync. No current user/api for: " + authority);
            return;
        }
        Logger.i("Beginning log sync.");
        // performRequest is called directly on this network, so each upload runs on the sync
        // thread and waits for its response before the next row.
        final Network network = new BasicNetwork(new HurlStack());

        // Get entries from the content provider.
        Uri uri = LogContract.LogEntry.getContentUri();
        // Only rows whose user id equals the current one, to the letter.
        final String selection = LogContract.LogEntry.COLUMN_NAME_USER_ID + " = ?";
        // Filters on user_id bound as an argument, so rows stored under another user id are
        // neither uploaded nor deleted here.
        Cursor c = contentResolver.query(uri, PROJECTION, selection, new String[]{userId}, null);
        // An empty result closes the cursor and ends the sync with nothing to do.
        if (c == null || c.getCount() == 0) {
            Logger.w("No cursor or no log files to sync.");
            if (c != null) {
                c.close();
            }
            return;
        }

        // Execute an upload request for each entry.
        while(c.moveToNext()) {
            final int id = c.getInt(COLUMN_ID);
            final String paymentId = c.getString(COLUMN_PAYMENT_ID);
            final String orderId = c.getString(COLUMN_ORDER_ID);
            final String applicationLog = c.getString(COLUMN_APPLICATION_LOG);
            final String terminalLog  = c.getString(COLUMN_TERMINAL_LOG);
            final String printLog  = c.getString(COLUMN_PRINT_LOG);
            final String paymentType  = c.getString(COLUMN_PAYMENT_TYPE);
            final String createdAt  = c.getString(COLUMN_CREATED_AT);
            Logger.d("Log next request: id=" + id + " paymentId=" + paymentId + " orderId=" + orderId +
                " createdAt: " + createdAt);

            // Row values go to the request unchanged, nulls included.
            final Request request = api.createDebugLogRequest(paymentId, orderId, applicationLog, terminalLog,
                    printLog, paymentType, createdAt);
            try {
                NetworkResponse response = network.performRequest(request);
                // Only 201 counts as success; any other status or exception leaves the row for the
                // next sync, and a failed request is counted in the sync result.
                if (response.statusCode == HttpURLConnection.HTTP_CREATED) {
                    Logger.d("Log request got 201");
                    // Remove the uploaded entry
                    Uri entryUri = LogContract.LogEntry.getContentUri().buildUpon().appendPath(Integer.toString(id)).build();
                    Logger.d(contentResolver.delete(entryUri, null, null) + " log entries deleted.");
                } else {
                    Logger.w("Log request got. " + response.statusCode);
                }
            } catch (VolleyError volleyError) {
                // A VolleyError is counted as an I/O error in syncResult and the loop moves on to
                // the next row.
                volleyError.printStackTrace();
                syncResult.stats.numIoExceptions++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every exception from an upload is caught inside the loop, so control always reaches this
        // close after the last row.
        c.close();
        Logger.i("Log sync completed." );

    }
}
