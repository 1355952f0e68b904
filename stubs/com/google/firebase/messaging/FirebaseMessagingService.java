// Stand-in for Firebase messaging's FirebaseMessagingService: a Service that hands each FCM intent to handleIntent, which delivers tokens and messages, and shows notification messages in the tray itself while the app is in the background.
package com.google.firebase.messaging;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import java.util.List;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String FALLBACK_CHANNEL_ID = "fcm_fallback_notification_channel";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handleIntent runs on the main thread here, so onNewToken and onMessageReceived do too.
        // Firebase messaging calls them on a background thread.
        if (intent != null) handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
            return;
        }
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        RemoteMessage message = new RemoteMessage(extras);
        if (message.getNotification() != null && !isAppInForeground()) {
            showInTray(message, extras);
            return;
        }
        onMessageReceived(message);
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    /** As FCM does: the app is in the foreground when the platform reports its process so. */
    private boolean isAppInForeground() {
        List<ActivityManager.RunningAppProcessInfo> processes =
                getSystemService(ActivityManager.class).getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (getPackageName().equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** A tap opens the launcher activity with the message's extras, as FCM's tray notifications do. */
    private void showInTray(RemoteMessage message, Bundle extras) {
        RemoteMessage.Notification payload = message.getNotification();
        NotificationManager manager = getSystemService(NotificationManager.class);
        String channelId = payload.getChannelId();
        if (channelId == null || manager.getNotificationChannel(channelId) == null) {
            try {
                Bundle metaData = getPackageManager()
                        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
                channelId = metaData == null ? null
                        : metaData.getString("com.google.firebase.messaging.default_notification_channel_id");
            } catch (PackageManager.NameNotFoundException e) {
                channelId = null;
            }
            if (channelId == null || manager.getNotificationChannel(channelId) == null) {
                channelId = FALLBACK_CHANNEL_ID;
                manager.createNotificationChannel(
                        new NotificationChannel(channelId, "Misc", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // A tap always opens the launcher activity. The payload's click_action is ignored, which
        // Firebase messaging uses to choose the activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = new Intent().setPackage(getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtras(extras);
        int id = (int) System.currentTimeMillis();
        // The small icon is the app icon or a system icon. The payload's icon, color and image,
        // and the default icon meta-data that Firebase messaging honours, are ignored here.
        Notification notification = new Notification.Builder(this, channelId)
                .setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(payload.getTitle())
                .setContentText(payload.getBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, launch,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify("FCM-Notification:" + id, 0, notification);
    }
}
