// Stand-in for AndroidX core's NotificationCompat: builder, styles and actions that build a real platform Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

public class NotificationCompat {
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;
    public static final int GROUP_ALERT_CHILDREN = Notification.GROUP_ALERT_CHILDREN;
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;
    public static final String EXTRA_TITLE = Notification.EXTRA_TITLE;

    public abstract static class Style {
        abstract Notification.Style toPlatform();
    }

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Uses the channel-taking platform Builder, which exists only from API 26; AndroidX's
            // NotificationCompat.Builder takes a channel id on any API level.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setColor(int argb) { builder.setColor(argb); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setDeleteIntent(PendingIntent intent) { builder.setDeleteIntent(intent); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setGroup(String groupKey) { builder.setGroup(groupKey); return this; }
        public Builder setGroupSummary(boolean isSummary) { builder.setGroupSummary(isSummary); return this; }
        public Builder setGroupAlertBehavior(int behavior) { builder.setGroupAlertBehavior(behavior); return this; }
        public Builder setExtras(Bundle extras) { builder.setExtras(extras); return this; }
        public Builder setNumber(int number) { builder.setNumber(number); return this; }
        public Builder setCategory(String category) { builder.setCategory(category); return this; }
        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        public Builder setSilent(boolean silent) { builder.setSilent(silent); return this; }
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { builder.setOnlyAlertOnce(onlyAlertOnce); return this; }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }

        public Builder setStyle(Style style) {
            builder.setStyle(style == null ? null : style.toPlatform());
            return this;
        }

        public Builder addAction(Action action) {
            builder.addAction(action.action);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static class Action {
        final Notification.Action action;

        Action(Notification.Action action) {
            this.action = action;
        }

        public static final class Builder {
            private final Notification.Action.Builder builder;

            @SuppressWarnings("deprecation")
            public Builder(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public Action build() {
                return new Action(builder.build());
            }
        }
    }

    public static class BigPictureStyle extends Style {
        private Bitmap picture;
        private Bitmap largeIcon;

        public BigPictureStyle bigPicture(Bitmap picture) { this.picture = picture; return this; }
        public BigPictureStyle bigLargeIcon(Bitmap icon) { this.largeIcon = icon; return this; }

        @Override
        Notification.Style toPlatform() {
            // bigLargeIcon is always passed on, even when it was never set, which hides the large
            // icon in the expanded view; AndroidX passes it only after bigLargeIcon was called.
            return new Notification.BigPictureStyle().bigPicture(picture).bigLargeIcon(largeIcon);
        }
    }

    public static class MessagingStyle extends Style {
        private final Person user;
        private final List<Message> messages = new ArrayList<>();

        public MessagingStyle(Person user) {
            this.user = user;
        }

        public MessagingStyle addMessage(Message message) {
            messages.add(message);
            return this;
        }

        public List<Message> getMessages() {
            return messages;
        }

        @Override
        Notification.Style toPlatform() {
            Notification.MessagingStyle style = new Notification.MessagingStyle(user.toAndroidPerson());
            for (Message message : messages) {
                style.addMessage(new Notification.MessagingStyle.Message(message.text, message.timestamp,
                        message.person == null ? null : message.person.toAndroidPerson()));
            }
            return style;
        }

        /** Reads the style back from the extras the platform MessagingStyle wrote; null for other templates. */
        public static MessagingStyle extractMessagingStyleFromNotification(Notification notification) {
            Bundle extras = notification.extras;
            // This stub checks only the platform template name; AndroidX also recognizes its own
            // compat template extra and can return a style where this gives null.
            if (!Notification.MessagingStyle.class.getName().equals(extras.getString(Notification.EXTRA_TEMPLATE))) {
                return null;
            }
            MessagingStyle style = new MessagingStyle(Person.fromAndroidPerson(
                    extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON, android.app.Person.class)));
            Parcelable[] bundles = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (bundles != null) {
                for (Parcelable item : bundles) {
                    if (!(item instanceof Bundle)) continue;
                    Bundle bundle = (Bundle) item;
                    style.addMessage(new Message(bundle.getCharSequence("text"), bundle.getLong("time"),
                            Person.fromAndroidPerson(bundle.getParcelable("sender_person", android.app.Person.class))));
                }
            }
            return style;
        }

        public static final class Message {
            private final CharSequence text;
            private final long timestamp;
            private final Person person;

            public Message(CharSequence text, long timestamp, Person person) {
                this.text = text;
                this.timestamp = timestamp;
                this.person = person;
            }

            public long getTimestamp() { return timestamp; }
            public Person getPerson() { return person; }
        }
    }
}
