// Stand-in for the OneSignal 3.x push SDK (not served): a received push, with the members the app reads.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload = new OSNotificationPayload();
}
