/*
 * Builds a dialog with no title bar from the dialog_confirm layout, fills in its title and message
 * views, and wires the confirm and cancel buttons. It is shown only after both listeners are
 * attached. Each call creates a new Dialog that the two listeners capture, so no state is kept
 * between calls.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welnovo.cammeo.R;

/**
 * A question with confirm and cancel buttons. Each closes the dialog, then runs its runnable;
 * onCancel may be null.
 */
public class DialogConfirm {

    public void ShowDialog(Activity activity, String title, String message, final Runnable onConfirm, final Runnable onCancel) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.tvDialogTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.tvDialogMessage)).setText(message);
        // The dialog is dismissed before the runnable runs, so code in onConfirm starts with this
        // dialog already closing.
        dialog.findViewById(R.id.btnDialogConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onConfirm.run();
            }
        });
        dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only this path checks for null; the cancel button is the only way shown here
                // that runs onCancel.
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        });
        dialog.show();
    }
}
