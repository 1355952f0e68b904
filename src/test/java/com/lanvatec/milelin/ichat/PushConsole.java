/*
 * Feeds each console line through one dispatcher; after every line except serve it settles the
 * main looper, prints new filtered log lines and lists the active notifications. The static fields
 * are shared across lines. server is created on the first run and points the analytics endpoint
 * property at itself, logIndex remembers how far the log was already read, and background records
 * whether the activity was sent back so a later tap can restart or rebuild it. Callers must keep
 * using the controller that run returns, because a cold tap replaces it.
 */
package com.lanvatec.milelin.ichat;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.lanvatec.milelin.ichat.push.PushServers;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start console's push lines (the host's part, no Dart call starts these):
 * `serve` starts the local HTTPS image server and analytics collector, and prints them and the
 * console's other stand-in servers;
 * `push <json data>` delivers an FCM message to the messaging service; `token <token>` a new token;
 * `broadcast <action> [json extras]` sends a broadcast; `notifications` lists the posted ones;
 * `background` sends the app to the background; `tap <n> [reply] [cold]` opens notification n in
 * MainActivity (warm: onNewIntent; cold: a new activity); `swipe <n>` swipes it away.
 * `{images}` in a line stands for the image server's https://127.0.0.1:port.
 */
public final class PushConsole {
    /**
     * Intent action used to hand push data to the messaging service.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Created by the first run call and reused for every later line, both for the {images}
     * substitution and for the serve listing.
     */
    private static PushServers server;
    /**
     * Index of the next ShadowLog entry to look at, so each log line is printed at most once
     * across commands.
     */
    private static int logIndex;
    /**
     * True from a background command until the next tap; decides whether a tap restarts the
     * activity or only delivers a new intent.
     */
    private static boolean background;

    private PushConsole() {}

    /**
     * notifications has no case of its own in the dispatcher: it falls to the default branch,
     * which still settles and prints the notification list.
     */
    public static boolean handles(String command) {
        return List.of("serve", "push", "token", "broadcast", "notifications", "tap", "swipe", "background").contains(command);
    }

    /** Runs one line and returns the controller of the activity now in front. */
    public static ActivityController<MainActivity> run(ActivityController<MainActivity> controller, String line) throws Exception {
        // At most three parts, so a JSON payload with spaces stays whole in the last part; e.g.
        // broadcast a.b {"k": 1} gives a.b and {"k": 1}.
        String[] parts = line.split("\\s+", 3);
        Context context = RuntimeEnvironment.getApplication();
        if (server == null) {
            // The analytics endpoint placeholder points at the local collector.
            server = new PushServers();
            server.echo = true;
            System.setProperty("ichat.analytics.endpoint", server.trackUrl());
        }
        try {
            // The image url for x ends in /x.png, and cutting that suffix leaves the server's base
            // url, which replaces each {images}. parts was split before this substitution, so only
            // the line text carries the replaced url.
            controller = run(controller, line.replace("{images}", server.imageUrl("x").replace("/x.png", "")), parts, context);
        } catch (Exception e) {
            System.out.println("error " + e);
        }
        return controller;
    }

    private static ActivityController<MainActivity> run(ActivityController<MainActivity> controller, String line,
            String[] parts, Context context) throws Exception {
        switch (parts[0]) {
            case "serve":
                // serve returns at once, without settling or printing logs and notifications.
                System.out.println("images: " + server.imageUrl("<name>") + "  analytics endpoint: " + server.trackUrl());
                System.out.println(ConsoleServers.describe());
                return controller;
            case "push":
                // substring(4) drops the word push and keeps the rest of the substituted line as
                // the data JSON.
                deliver(new Intent(RECEIVE).putExtras(extras(line.substring(4))));
                break;
            case "token":
                // A token line with no argument delivers an empty token.
                deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", parts.length > 1 ? parts[1] : ""));
                break;
            case "broadcast":
                // setPackage makes the broadcast explicit to this app, so only its own receivers
                // get it.
                context.sendBroadcast(new Intent(parts[1]).setPackage(context.getPackageName())
                        .putExtras(extras(parts.length > 2 ? parts[2] : "{}")));
                break;
            case "tap": {
                Notification notification = posted(parts).getNotification();
                // A line containing reply taps the notification's first action instead of its
                // content; contains matches anywhere in the line, and the cold check below works
                // the same way.
                PendingIntent pending = line.contains("reply") ? notification.actions[0].actionIntent : notification.contentIntent;
                Intent intent = shadowOf(pending).getSavedIntent();
                // Cold: the current activity is paused and stopped unless already backgrounded,
                // then destroyed, and a new one is built with the saved intent as its launch
                // intent.
                if (line.contains("cold")) {
                    if (!background) controller.pause().stop();
                    controller.destroy();
                    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
                } else if (background) {
                    controller.restart().newIntent(intent).resume();
                } else {
                    controller.newIntent(intent);
                }
                // Each tap reports the process at foreground importance again and clears the
                // background flag.
                processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                background = false;
                break;
            }
            case "swipe": {
                StatusBarNotification swiped = posted(parts);
                // Cancels by tag and id as a user swipe would, then fires the delete intent by
                // hand when one is set.
                context.getSystemService(NotificationManager.class).cancel(swiped.getTag(), swiped.getId());
                if (swiped.getNotification().deleteIntent != null) {
                    swiped.getNotification().deleteIntent.send();
                }
                break;
            }
            case "background":
                // Stops the activity and reports the process as cached, so code that checks
                // importance sees the app in the background.
                controller.pause().stop();
                processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
                background = true;
                break;
            default:
                break;
        }
        // Each command apart from serve ends by letting queued work finish and printing what
        // changed.
        settle();
        printLogs();
        printNotifications(context);
        return controller;
    }

    /** What the platform reports of this app's process (FCM shows notification messages itself in the background). */
    public static void processImportance(int importance) {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    private static void deliver(Intent intent) {
        // Each delivery builds a fresh service instance, creates it and starts one command with
        // start id 1.
        Robolectric.buildService(SafeFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Bundle extras(String json) throws Exception {
        // Blank input becomes an empty object; each value is stored by its string form, so 3
        // becomes "3" and a nested object becomes its JSON text.
        JSONObject object = new JSONObject(json.trim().isEmpty() ? "{}" : json.trim());
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, String.valueOf(object.get(key)));
        }
        return bundle;
    }

    private static StatusBarNotification posted(String[] parts) {
        StatusBarNotification[] active = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getActiveNotifications();
        // n indexes the array the manager returns, which is the numbering printNotifications
        // shows; a missing or out-of-range n throws and run prints the error.
        return active[Integer.parseInt(parts[1])];
    }

    /** Runs the main looper until background work (media, storage, uploads) has been quiet for a while. */
    static void settle() throws InterruptedException {
        // A round is quiet when the log count plus the Dart messages seen has not changed; eight
        // quiet rounds in a row end the wait, and 100 rounds cap it at about 5 seconds of sleeps
        // plus looper time.
        int seen = -1;
        for (int quiet = 0, round = 0; quiet < 8 && round < 100; round++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            int now = ShadowLog.getLogs().size() + DartProbe.received().size();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
        }
    }

    private static void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logIndex moves past every entry, printed or not, so filtered-out lines are never
        // reconsidered.
        for (; logIndex < logs.size(); logIndex++) {
            ShadowLog.LogItem item = logs.get(logIndex);
            // Only these tags are printed; for the analytics and top-refresh tags, only the stages
            // named in the patterns are printed.
            if (item.tag.equals("SafeFcmService") || item.tag.equals("NativePush")
                    || (item.tag.equals("NativePushAnalytics") && item.msg.matches("stage=(http_response|compat_broadcast_result).*"))
                    || (item.tag.equals("NativePushTopRefresh") && item.msg.matches("stage=(screen_check|refresh_result).*"))) {
                System.out.println("log: " + item.msg);
            }
        }
    }

    private static boolean hasAvatar(Bundle extras) {
        // A messaging-style notification counts as having an image when the sender of its last
        // message carries an icon.
        android.os.Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages == null || messages.length == 0) return false;
        android.app.Person sender = ((Bundle) messages[messages.length - 1]).getParcelable("sender_person", android.app.Person.class);
        return sender != null && sender.getIcon() != null;
    }

    private static void printNotifications(Context context) {
        StatusBarNotification[] active = context.getSystemService(NotificationManager.class).getActiveNotifications();
        System.out.println("notifications: " + active.length);
        for (int i = 0; i < active.length; i++) {
            Bundle extras = active[i].getNotification().extras;
            // The template class name prints only the part after its last $, so a nested style
            // class shows just its own name; image is true for a large icon or a sender avatar.
            System.out.println("  " + i + ": tag=" + active[i].getTag() + " id=" + active[i].getId()
                    + " channel=" + active[i].getNotification().getChannelId()
                    + " title=" + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " style=" + String.valueOf(extras.getString(Notification.EXTRA_TEMPLATE)).replaceAll(".*\\$", "")
                    + " image=" + (active[i].getNotification().getLargeIcon() != null || hasAvatar(extras)));
        }
    }
}
