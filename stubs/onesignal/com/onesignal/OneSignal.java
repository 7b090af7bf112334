// Stand-in for the OneSignal 3.x push SDK (a push service that is not served): only the members the
// app calls. Nothing is sent to a push service; the builder keeps the handlers, the push id is made
// locally, and a push reaches the app only through the kept handlers, as the service delivers it.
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

    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;
    private static String userId;
    private static String externalUserId;
    private static boolean soundEnabled = true;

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
    public static boolean userProvidedPrivacyConsent() {
        return false;
    }

    public static void setExternalUserId(String id) {
        externalUserId = id;
    }

    public static void enableSound(boolean enable) {
        soundEnabled = enable;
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

    /** Delivery of a push by the service: the received handler runs off the main thread. */
    public static void notificationReceived(final OSNotification notification) {
        final NotificationReceivedHandler handler = receivedHandler;
        if (handler != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.notificationReceived(notification);
                }
            }).start();
        }
    }

    /** The user opened a push from the tray: the opened handler gets it on the main thread. */
    public static void notificationOpened(OSNotification notification) {
        final NotificationOpenedHandler handler = openedHandler;
        if (handler != null) {
            final OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.notificationOpened(result);
                }
            });
        }
    }
}
