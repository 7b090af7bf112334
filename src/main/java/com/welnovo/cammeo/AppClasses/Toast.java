package com.welnovo.cammeo.AppClasses;

import android.content.Context;

/**
 * Shows the message as soon as it is constructed. Errors and warnings (warning true) stay on screen
 * longer than confirmations.
 */
public class Toast {

    public Toast(Context context, int message, boolean warning) {
        // Fully qualified because this class has the same name as the platform Toast.
        android.widget.Toast.makeText(context, message, warning ? android.widget.Toast.LENGTH_LONG
                : android.widget.Toast.LENGTH_SHORT).show();
    }
}
