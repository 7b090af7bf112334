package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.welnovo.cammeo.R;

/**
 * A progress dialog the user cannot dismiss. The same instance can be shown again, on any
 * activity, after it was closed.
 */
public class DialogLoading {

    private Dialog dialog;

    public void ShowDialog(Activity activity) {
        // A second call replaces the dialog on screen instead of stacking a new one over an old
        // one that nothing references any more.
        CloseDialog();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void CloseDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when nothing was showing, so CloseDialog can be called any
        // number of times.
        dialog = null;
    }
}
