/*
 * Holds one approval dialog at a time: ShowDialog replaces any open one and keeps the accept
 * button so it can be enabled or disabled later, and CloseDialog dismisses the dialog and drops
 * the reference.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.R;

/**
 * Asks the passenger to accept or decline a driver's change to a ride. The buttons only run their
 * runnables; the caller closes the dialog once the server has answered.
 */
public class DialogApproval {

    public String currency;

    private Activity activity;
    private String message;
    private Dialog dialog;
    private Button btnAccept;

    public DialogApproval(Activity activity, API api, String message, String user_id) {
        this.activity = activity;
        // The message given here becomes the body of every dialog this object shows.
        this.message = message;
    }

    public void ShowDialog(String title, int services_id, final Runnable onAccept, final Runnable onDecline, boolean cancelable) {
        // Closing first means a repeated call replaces the dialog instead of stacking a second
        // one.
        CloseDialog();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_approval);
        // When cancelable is false the back key cannot close the dialog, and the buttons do not
        // close it either, so only CloseDialog ends it.
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(R.id.tvDialogTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.tvDialogMessage)).setText(message);
        btnAccept = dialog.findViewById(R.id.btnDialogAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccept.run();
            }
        });
        dialog.findViewById(R.id.btnDialogDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDecline.run();
            }
        });
        dialog.show();
    }

    /**
     * Only valid after ShowDialog has set btnAccept; a caller can disable accept while its request
     * runs.
     */
    public void setButtonAcceptEnabled(boolean enabled) {
        btnAccept.setEnabled(enabled);
    }

    public void CloseDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
