// Stand-in for the OneSignal 3.x push SDK (not served): a push the user opened from the tray.
package com.onesignal;

/**
 * Has no action field, unlike the SDK's, which tells how the push was opened.
 */
public class OSNotificationOpenResult {

    public OSNotification notification;
}
