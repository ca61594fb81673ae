// Stands in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a push message made by the
// host from its data map and its notification part, then handed to the app's FirebaseMessagingService.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    /**
     * Returns the map as given, so it can be null, while Firebase always gives a map.
     */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * The notification part: string resource names for title and body, and the body's format arguments.
     */
    public static class Notification {
        private final String titleLocalizationKey;
        private final String bodyLocalizationKey;
        private final String[] bodyLocalizationArgs;

        public Notification(String titleLocalizationKey, String bodyLocalizationKey, String[] bodyLocalizationArgs) {
            this.titleLocalizationKey = titleLocalizationKey;
            this.bodyLocalizationKey = bodyLocalizationKey;
            this.bodyLocalizationArgs = bodyLocalizationArgs;
        }

        public String getTitleLocalizationKey() {
            return titleLocalizationKey;
        }

        public String getBodyLocalizationKey() {
            return bodyLocalizationKey;
        }

        public String[] getBodyLocalizationArgs() {
            return bodyLocalizationArgs;
        }
    }
}
