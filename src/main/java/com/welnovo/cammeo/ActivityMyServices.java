/*
 * Lists the user's ride archive. onCreate attaches an empty adapter, shows a loading dialog and
 * fetches the archive on a BackgroundWorker. It then refills the adapter on success or shows a
 * connection toast. The adapter reports row button taps, and only the details action is handled:
 * it opens a dialog with the ride's times, driver, car, payment method and price. The back image
 * finishes the activity with the enter and exit animations.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Classes.ServiceArchive;
import com.welnovo.cammeo.API.Responses.GetServiceArchiveResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.MyServicesAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.welnovo.cammeo.Dialogs.DialogOK;

import java.util.ArrayList;

/**
 * The user's past rides, newest first; a finished ride's details button shows that ride.
 */
public class ActivityMyServices extends AppCompatActivity {

    private GlobalApplicationClass globalApplicationClass;
    private MyServicesAdapter servicesAdapter;
    private DialogLoading dialogLoading = new DialogLoading();
    private GetServiceArchiveResponse serviceArchiveResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_services);

        globalApplicationClass = (GlobalApplicationClass) getApplication();

        // The adapter starts with an empty list so the ListView can be attached before any data
        // arrives.
        servicesAdapter = new MyServicesAdapter(this, R.layout.row_my_service, new ArrayList<ServiceArchive>(), new MyServicesAdapter.OnButtonClicked() {
            @Override
            public void onButtonClicked(int action, ServiceArchive record) {
                // Any other action reported by the adapter is ignored.
                if (action == MyServicesAdapter.ACTION_SERVICE_DETAILS) {
                    ShowDetails(record);
                }
            }
        });
        ((ListView) findViewById(R.id.lvMyServices)).setAdapter(servicesAdapter);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so these animations replace the default closing
                // transition.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        // The dialog is shown before the worker starts and closed in the finishing runnable,
        // whatever the response.
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the result reaches the finishing runnable through the
                // field.
                serviceArchiveResponse = globalApplicationClass.api.GetServiceArchive(globalApplicationClass.userResponse.user.id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                // Any other response code leaves the list empty and shows the connection error.
                if (serviceArchiveResponse.response.equals("ok")) {
                    servicesAdapter.refill(serviceArchiveResponse.services);
                } else {
                    new Toast(ActivityMyServices.this, R.string.toast_connection_error, true);
                }
            }
        }, this);
    }

    private void ShowDetails(ServiceArchive service) {
        // The format arguments are, in order: start time, end time, driver, car number, payment
        // method name, price and currency.
        String details = getString(R.string.service_archive_details,
                service.datetime_service_start, service.datetime_service_end, service.worker,
                String.valueOf(service.car_number), getString(PaymentMethodName(service.payment_method)),
                String.valueOf(service.price), service.currency);
        // The dialog title is "#" followed by the ride id, so id 42 gives "#42".
        new DialogOK().ShowDialog(this, "#" + service.services_id, details, null, true);
    }

    /**
     * Maps a payment method code to its string resource. A code that matches none of the three
     * constants gets the cash name.
     */
    private static int PaymentMethodName(String payment_method) {
        if (NewServiceHolder.PAYMENT_METHOD_CARD.equals(payment_method)) {
            return R.string.payment_method_card;
        } else if (NewServiceHolder.PAYMENT_METHOD_SALDO.equals(payment_method)) {
            return R.string.payment_method_saldo;
        } else if (NewServiceHolder.PAYMENT_METHOD_CORPORATE.equals(payment_method)) {
            return R.string.payment_method_corporate;
        }
        return R.string.payment_method_cash;
    }
}
