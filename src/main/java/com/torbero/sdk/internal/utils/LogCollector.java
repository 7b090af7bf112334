/*
 * Buffers timestamped application log lines in memory and, on each collectLogs call, writes them
 * as one row through the content resolver, together with the caller's payment, order, terminal and
 * user data. The insert runs asynchronously through AsyncQueryHandler. When it completes, a sync
 * refresh is requested. The constructor passes the user id and uploader to SyncAdapter's static
 * setters rather than keeping them on this instance.
 */
package com.torbero.sdk.internal.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.torbero.sdk.internal.api.DebugUploader;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.internal.sync.SyncAdapter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogCollector {

    /**
     * The pattern gives time of day only. For example, an entry added at 14:03:07.250 with message
     * "tap" becomes "14:03:07.250 tap" followed by a newline.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    private final StringBuilder appLogBuilder = new StringBuilder();

    public LogCollector(String userId, DebugUploader debugUploader) {

        SyncAdapter.setUserId(userId);
        SyncAdapter.setAPI(debugUploader);
    }

    public void addEntry(String message) {
        // The buffer is cleared once a row takes its entries, so each row holds the entries added
        // since the previous one.
        appLogBuilder.append(sdf.format(new Date())).append(" ").append(message).append("\n");
    }

    public void collectLogs(Context context, String paymentId, String orderId, String terminalLog, String paymentType, User user) {
        // With no user, no row is written and the buffer is not cleared, so its entries carry over
        // into the next row that is written.
        if (user == null) {
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(LogContract.LogEntry.COLUMN_NAME_USER_ID, user.getID());
        contentValues.put(LogContract.LogEntry.COLUMN_NAME_PAYMENT_ID, paymentId);
        contentValues.put(LogContract.LogEntry.COLUMN_NAME_ORDER_ID, orderId);
        contentValues.put(LogContract.LogEntry.COLUMN_NAME_APPLICATION_LOG, appLogBuilder.toString());
        // The buffer is cleared right after it is copied, so each entry lands in exactly one row.
        appLogBuilder.setLength(0);
        contentValues.put(LogContract.LogEntry.COLUMN_NAME_TERMINAL_LOG, terminalLog);
        contentValues.put(LogContract.LogEntry.COLUMN_NAME_PRINT_LOG, "");
        contentValues.put(LogContract.LogEntry.COLUMN_NAME_PAYMENT_TYPE, paymentType);
        // CREATED_AT comes from the device clock at insert time, not from when the buffered
        // entries were added.
        contentValues.put(LogContract.LogEntry.COLUMN_NAME_CREATED_AT, Utils.serializeDateToAPIFormat(Calendar.getInstance().getTime()));

        // AsyncQueryHandler creates its Handler on the calling thread, so collectLogs must run on
        // a thread with a Looper, and onInsertComplete is delivered back on that thread.
        SimpleQueryHandler handler = new SimpleQueryHandler(this, context);
        // Token -1 and the null cookie are passed through to onInsertComplete, which ignores both.
        handler.startInsert(-1, null,
                LogContract.LogEntry.getContentUri(),
                contentValues);
    }

    static class SimpleQueryHandler extends AsyncQueryHandler {
        SimpleQueryHandler(LogCollector logCollector, Context context) {
            super(context.getContentResolver());
            this.logCollector = new WeakReference<>(logCollector);
        }

        private final WeakReference<LogCollector> logCollector;

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
            // The refresh is requested only after the insert has returned, so it follows the new
            // row being stored.
            SyncUtils.TriggerRefresh();
        }
    }


}
