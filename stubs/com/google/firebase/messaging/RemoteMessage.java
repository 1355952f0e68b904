// Stand-in for Firebase messaging's RemoteMessage: read from the extras of an FCM intent (data, message id, notification payload).
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data pairs: every string extra except FCM's own keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    /** The notification payload, present when the message is flagged as a notification message (gcm.n.e = 1). */
    public Notification getNotification() {
        return "1".equals(param("e")) ? new Notification(this) : null;
    }

    String param(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }

    public static class Notification {
        private final RemoteMessage message;

        Notification(RemoteMessage message) {
            this.message = message;
        }

        public String getTitle() { return message.param("title"); }
        public String getBody() { return message.param("body"); }
        public String getChannelId() { return message.param("android_channel_id"); }

        public Uri getImageUrl() {
            String image = message.param("image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
