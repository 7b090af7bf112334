/*
 * Loads the cancel reasons for the given service area and lets the user send one for the cancelled
 * ride. The load and each send go through a BackgroundWorker pair: the first Runnable stores the
 * reply in a field, and the second reads it to fill the list or show a toast. The reasons reply is
 * kept after loading, and its list order matches the rows, so a tapped position selects the reason
 * whose id is sent.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.CancelReason;
import com.welnovo.cammeo.API.Responses.GetCancelReasonsResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * After a cancelled ride ("countries_groups_id" and "services_id" extras) the user picks why; a tap
 * on a reason sends it and closes the screen, skip closes it without one.
 */
public class ActivityCancelReason extends AppCompatActivity {

    // region variables
    private GlobalApplicationClass globalApplicationClass;
    private ListView lvCancelReasons;

    private GetCancelReasonsResponse cancelReasonsResponse;
    private SimpleResponse sendResponse;
    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_reason);

        globalApplicationClass = (GlobalApplicationClass) getApplication();
        // Needs a signed-in user. The id is read once and reused by the load and by every send.
        final String user_id = globalApplicationClass.userResponse.user.id;
        final int countries_groups_id = getIntent().getIntExtra("countries_groups_id", 0);
        // Missing extras are read as 0 and sent as 0.
        final int services_id = getIntent().getIntExtra("services_id", 0);

        lvCancelReasons = findViewById(R.id.lvCancelReasons);

        findViewById(R.id.btnSkipCancelReason).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without sending anything.
                finish();
            }
        });

        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                cancelReasonsResponse = globalApplicationClass.api.GetCancelReasons(user_id, countries_groups_id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure no adapter is set, so the list stays empty and only skip can close
                // the screen.
                if (!cancelReasonsResponse.response.equals("ok")) {
                    new Toast(ActivityCancelReason.this, R.string.toast_connection_error, true);
                    return;
                }
                // Rows are built in the reply's order, so a row position is also an index into
                // cancelReasonsResponse.reasons.
                List<String> reasons = new ArrayList<>();
                for (CancelReason reason : cancelReasonsResponse.reasons) {
                    reasons.add(reason.reason);
                }
                lvCancelReasons.setAdapter(new ArrayAdapter<>(ActivityCancelReason.this, android.R.layout.simple_list_item_1, reasons));
            }
        }, this);

        // Item clicks can only happen once the adapter is set, and that happens only after an "ok"
        // load. cancelReasonsResponse is therefore filled before any click reads it.
        lvCancelReasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Stays disabled until the answer arrives, so a second tap cannot send another
                // reason in the meantime.
                lvCancelReasons.setEnabled(false);
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        sendResponse = globalApplicationClass.api.SendCancelReason(user_id, countries_groups_id, services_id,
                                cancelReasonsResponse.reasons.get(position).id);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabled before the result is checked, so the user can tap again after
                        // a failed send.
                        lvCancelReasons.setEnabled(true);
                        if (sendResponse.response.equals("ok")) {
                            new Toast(ActivityCancelReason.this, R.string.toast_cancel_reason_sent, false);
                            // Only a successful send closes the screen; a failure keeps it open
                            // for a retry.
                            finish();
                        } else {
                            new Toast(ActivityCancelReason.this, R.string.toast_connection_error, true);
                        }
                    }
                }, ActivityCancelReason.this);
            }
        });
    }
}
