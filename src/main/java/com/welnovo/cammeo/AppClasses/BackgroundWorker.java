package com.welnovo.cammeo.AppClasses;

import android.app.Activity;

/**
 * Starts on construction: background runs on its own thread, then after runs on the activity's UI
 * thread once background has returned.
 */
public class BackgroundWorker {

    public BackgroundWorker(final Runnable background, final Runnable after, final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If background throws, the thread ends and after is never posted.
                background.run();
                // after runs on the UI thread, so it may touch views and read what background
                // stored.
                activity.runOnUiThread(after);
            }
        }).start();
    }
}
