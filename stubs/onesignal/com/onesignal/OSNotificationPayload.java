// Stand-in for the OneSignal 3.x push SDK (not served): a push's content, with the members the app reads.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public String body;
    /** The push's custom data; null when the push carries none. */
    public JSONObject additionalData;
}
