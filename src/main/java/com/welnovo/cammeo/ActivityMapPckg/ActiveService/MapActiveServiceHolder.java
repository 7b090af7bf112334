package com.welnovo.cammeo.ActivityMapPckg.ActiveService;

import com.welnovo.cammeo.API.Responses.ServiceStatusResponse;
import com.welnovo.cammeo.ActivityMap;

/**
 * Follows the user's active ride: polls its status every REFRESH_INTERVAL and shows the searching
 * panel (Queue) while no driver has taken it, then the accepted panel. serviceStatusResponse is
 * null while no ride is active; the map's car polling checks it.
 */
public class MapActiveServiceHolder {

    /**
     * In milliseconds, so one status request per second, plus any Refresh calls.
     */
    private final static int REFRESH_INTERVAL = 1000;

    public ActivityMap map;
    public ServiceStatusResponse serviceStatusResponse;
    public Queue queue;
    public ServiceAccepted serviceAccepted;

    public MapActiveServiceHolder(ActivityMap map) {
        this.map = map;
        queue = new Queue(this);
        serviceAccepted = new ServiceAccepted(this);

        // This loop runs off the UI thread, so its Refresh calls go straight to Poll.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls until the map is closed.
                while (!MapActiveServiceHolder.this.map.isFinishing() && !MapActiveServiceHolder.this.map.isDestroyed()) {
                    Refresh();
                    try {
                        Thread.sleep(REFRESH_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt ends polling for good; nothing restarts it.
                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Asks for the ride's status and shows it on the UI thread. Blocks while the request runs.
     */
    private void Poll() {
        // With no signed-in user no request is sent and nothing on screen changes.
        if (map.globalApplicationClass.userResponse.user == null) {
            return;
        }
        // Blocking network call. Refresh keeps it off the UI thread.
        final ServiceStatusResponse status = map.globalApplicationClass.api.GetServiceStatus(map.globalApplicationClass.userResponse.user.id);
        // Views and serviceStatusResponse are changed only on the UI thread, in the order results
        // are posted.
        map.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowStatus(status);
            }
        });
    }

    /**
     * Polls once now, off the UI thread; the order button calls it after the ride is created.
     */
    public void Refresh() {
        // On the UI thread a new thread is started so the blocking request never runs there.
        if (Thread.currentThread() == map.getMainLooper().getThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Poll();
                }
            }).start();
        } else {
            Poll();
        }
    }

    private void ShowStatus(ServiceStatusResponse status) {
        // A failed poll keeps what is shown.
        if (status.response.equals("no-active-service")) {
            // Panels are torn down only when a ride was shown, so repeated "no-active-service"
            // replies change nothing.
            if (serviceStatusResponse != null) {
                queue.Hide();
                serviceAccepted.Hide();
                map.mapServiceDetails.Close(false);
                map.ClearMapPadding();
                map.mapStartDestination.Show();
            }
            serviceStatusResponse = null;

        } else if (status.response.equals("ok") && status.service != null) {
            // Only on the first poll that shows a ride are the car markers and ordering controls
            // removed.
            if (serviceStatusResponse == null) {
                map.mapObjects.ClearAvailableCars();
                map.mapStartDestination.Hide();
                if (map.mapEndLayout.isVisible()) {
                    map.mapEndLayout.Hide();
                }
            }

            if (status.service.status.equals("searching")) {
                serviceAccepted.Hide();
                // The queue is shown only when searching begins, so later searching polls don't
                // restart it.
                if (serviceStatusResponse == null || !serviceStatusResponse.service.status.equals("searching")) {
                    queue.Show(status.eta);
                }
            } else {
                queue.Hide();
                // Only a hidden panel opens at full height. A panel the user has shrunk keeps its
                // size on later polls.
                if (!serviceAccepted.isVisible()) {
                    serviceAccepted.ShowFullHeight();
                }
                // Driver, car and ETA are refreshed on every poll.
                serviceAccepted.SetService(status.service, status.eta);
            }
            // Stored last, so the checks above compare against the previous poll.
            serviceStatusResponse = status;
        }
    }
}
