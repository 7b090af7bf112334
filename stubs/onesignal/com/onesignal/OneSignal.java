// Stand-in for the OneSignal 3.x push SDK (a push service that is not served): only the members the
// app calls, and the two the push service delivers through. Nothing is sent to a push service; init()
// keeps the builder's handlers, a push handed to handleNotificationReceived or handleNotificationOpened
// reaches them on the main thread, and the push id is made locally.
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { None }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static String userId;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;

    /** Takes the settings of the app's call chain; init() keeps the handlers, the rest needs no setting up. */
    public static class Builder {
        private NotificationOpenedHandler openedHandler;
        private NotificationReceivedHandler receivedHandler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            return this;
        }

        public Builder autoPromptLocation(boolean autoPrompt) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            this.receivedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.openedHandler = openedHandler;
            OneSignal.receivedHandler = receivedHandler;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** No consent is asked for by this stand-in, so none is recorded. */
    public static void userProvidedPrivacyConsent() {
    }

    /** With no push service there is no account to tie the id to. */
    public static void setExternalUserId(String id) {
    }

    /** No push is played by this stand-in. */
    public static void enableSound(boolean enable) {
    }

    /** The push service delivers a push while the app runs: the received handler gets it on the main thread. */
    public static void handleNotificationReceived(final OSNotification notification) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Throws when init() got no received handler; the SDK skips calling a handler that
                // was never set.
                receivedHandler.notificationReceived(notification);
            }
        });
    }

    /** The user opens a push from the tray: the opened handler gets it on the main thread. */
    public static void handleNotificationOpened(OSNotification notification) {
        final OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                openedHandler.notificationOpened(result);
            }
        });
    }

    /**
     * Hands this device's push id (made once per process) to the handler on the main thread.
     * There is no push registration token, so the second argument is null.
     */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        synchronized (OneSignal.class) {
            if (userId == null) {
                userId = UUID.randomUUID().toString();
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(userId, null);
            }
        });
    }
}
