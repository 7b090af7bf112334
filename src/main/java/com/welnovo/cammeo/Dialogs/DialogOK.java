/*
 * Shows a dialog with no title bar from the dialog_ok layout, holding a title, a message and one
 * button that dismisses it and then runs onOK when one is given. The cancelable flag decides
 * whether the back key can also close the dialog, and that path never runs onOK.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welnovo.cammeo.R;

/**
 * A message with one OK button; onOK (may be null) runs after the dialog closes through it.
 */
public class DialogOK {

    public void ShowDialog(Activity activity, String title, String message, final Runnable onOK, boolean cancelable) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ok);
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(R.id.tvDialogTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.tvDialogMessage)).setText(message);
        // Only this button's listener runs onOK, and it runs only after dismiss has been called.
        dialog.findViewById(R.id.btnDialogOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onOK != null) {
                    onOK.run();
                }
            }
        });
        dialog.show();
    }
}
