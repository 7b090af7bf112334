package com.torbero.sdk.internal.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class LogContract {

    private LogContract() {
    }

    /**
     * Must stay equal to the "entries" literal that LogProvider registers with its UriMatcher, or
     * URIs built here will not match.
     */
    private static final String PATH_ENTRIES = "entries";

    private static String serviceAccountType;
    private static String contentAuthority;

    public static String getContentAuthority() {
        return contentAuthority;
    }

    public static String getServiceAccountType() {
        return serviceAccountType;
    }

    /**
     * Both values are static, so one call sets them for every user of this class in the process.
     */
    public static void setContentAuthority(final String serviceAccountType, final String contentAuthority) {
        LogContract.serviceAccountType = serviceAccountType;
        LogContract.contentAuthority = contentAuthority;
    }

    /* Inner class that defines the table contents */
    public static class LogEntry implements BaseColumns {
        public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.logsyncadapter.entries";
        public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.logsyncadapter.entry";
        public static final String TABLE_NAME = "log_entry";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_PAYMENT_ID = "payment_id";
        public static final String COLUMN_NAME_ORDER_ID = "order_id";
        public static final String COLUMN_NAME_APPLICATION_LOG = "app_log";
        public static final String COLUMN_NAME_PRINT_LOG = "print_log";
        public static final String COLUMN_NAME_PAYMENT_TYPE = "payment_type";
        public static final String COLUMN_NAME_TERMINAL_LOG = "terminal_log";
        public static final String COLUMN_NAME_CREATED_AT = "created_at";

        public static Uri getContentUri() {
            return Uri.parse("content://" + LogContract.getContentAuthority()).buildUpon()
                    .appendPath(LogContract.PATH_ENTRIES).build();
        }
    }
}
