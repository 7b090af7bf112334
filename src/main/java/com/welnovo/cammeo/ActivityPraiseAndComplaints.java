/*
 * Sends one message per tap of the send button: the radio choice and text are read on the UI
 * thread, the API call runs on a BackgroundWorker thread, and the after runnable enables the
 * button again and acts on the server's reply.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

/**
 * Sends praise or a complaint to the service area given by the "countries_groups_id" extra.
 */
public class ActivityPraiseAndComplaints extends AppCompatActivity {

    private GlobalApplicationClass globalApplicationClass;
    private RadioButton rbComplaint;
    private EditText etMessage;
    private Button btnSend;
    private DialogLoading dialogLoading = new DialogLoading();
    private SimpleResponse sendResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise_and_complaints);

        globalApplicationClass = (GlobalApplicationClass) getApplication();
        // A missing extra gives 0, which is still sent as the area id.
        final int countries_groups_id = getIntent().getIntExtra("countries_groups_id", 0);

        rbComplaint = findViewById(R.id.rbComplaint);
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a checked complaint button gives "complaint"; any other state, including
                // neither button checked, sends "praise".
                final String type = rbComplaint.isChecked() ? "complaint" : "praise";
                final String message = etMessage.getText().toString();
                // The button stays disabled until the reply arrives, so a second tap cannot start
                // a parallel send; every outcome below enables it again.
                btnSend.setEnabled(false);
                dialogLoading.ShowDialog(ActivityPraiseAndComplaints.this);
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        sendResponse = globalApplicationClass.api.SendPraiseAndComplaints(globalApplicationClass.userResponse.user.id, countries_groups_id, type, message);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        dialogLoading.CloseDialog();
                        btnSend.setEnabled(true);
                        // On success the screen closes without setting a result.
                        if (sendResponse.response.equals("ok")) {
                            new Toast(ActivityPraiseAndComplaints.this, R.string.toast_praise_and_complaints_sent, false);
                            finish();
                        } else if (sendResponse.response.equals("empty-message")) {
                            new Toast(ActivityPraiseAndComplaints.this, R.string.toast_empty_message, true);
                            etMessage.requestFocus();
                        } else {
                            new Toast(ActivityPraiseAndComplaints.this, R.string.toast_connection_error, true);
                        }
                    }
                }, ActivityPraiseAndComplaints.this);
            }
        });
    }
}
