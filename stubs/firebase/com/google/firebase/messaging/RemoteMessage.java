package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase library's RemoteMessage, read from the extras of the intent that
 * delivered it: "from" is the sender, "gcm.notification.body" a notification payload's body, and
 * every other string extra an entry of the data payload.
 */
public class RemoteMessage {
    private static final String FROM = "from";
    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString(FROM);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(FROM) && !key.equals(NOTIFICATION_BODY)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey(NOTIFICATION_BODY) ? new Notification(extras.getString(NOTIFICATION_BODY)) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
