package com.welnovo.cammeo.API;

import android.content.Context;
import android.content.Intent;

/**
 * Keeps the push connection alive: Google's push service sends a heartbeat when it receives these
 * broadcasts, so a connection a network dropped quietly is noticed and rebuilt.
 */
public class GcmKeepAlive {

    private Context context;
    private Intent gTalkHeartbeatIntent;
    private Intent mcsHeartbeatIntent;

    /**
     * Both intents are built once and reused for every broadcast.
     */
    public GcmKeepAlive(Context context) {
        this.context = context;
        gTalkHeartbeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        mcsHeartbeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    }

    /**
     * Sends each heartbeat once per call. Nothing here repeats them, so the caller sets how often.
     */
    public void broadcastIntents() {
        context.sendBroadcast(gTalkHeartbeatIntent);
        context.sendBroadcast(mcsHeartbeatIntent);
    }
}
