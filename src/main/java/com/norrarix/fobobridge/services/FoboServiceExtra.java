/*
 * Second foreground service, built like FoboService. It has its own app-local
 * "stopfoboExtraservice" broadcast and notification id 509, and shares FoboService's channel.
 * onCreate checks the auth helper's database, publishes the static instance, registers the stop
 * receiver, and builds the stop PendingIntent before showNotification uses it. The Disable action
 * stops the SOS through the SOS helper and then stops the service. The process keeps running,
 * unlike with FoboService. onDestroy resets the airpair's "_FEATURE" preference to 0 and
 * unregisters the receiver.
 */
package com.norrarix.fobobridge.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.activities.FoboMainActivity;

public class FoboServiceExtra extends Service {

    /**
     * Non-null only between a successful onCreate and onDestroy.
     */
    public static FoboServiceExtra instance;

    private BroadcastReceiver receiver;//stop broadcast
    private Intent stopIntent;//notification stop button
    private Intent mainIntent;
    private PendingIntent stopPendingIntent;//notification stop button
    private PendingIntent mainPendingIntent;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private NotificationChannel channel;
    private String channelId = "FOBO_channel_service";

    @Override
    public void onCreate() {
        Log.e("Service", "Fobo Extra Service-> create");
        super.onCreate();

        // Returns before any setup, leaving instance null and the receiver unregistered.
        if (FoboApplication.instance.getAuthHelper().getDatabase() == null) {
            stopSelf();
            return;
        }

        instance = this;

        //initialize stop broadcast
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The SOS is stopped first. stopSelf then leads to onDestroy, which clears the
                // feature preference and unregisters this receiver.
                FoboApplication.instance.getSosHelper().stopSos(3);
                stopForeground(true);
                stopSelf();
            }
        };

        //register receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("stopfoboExtraservice"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("stopfoboExtraservice"));

        //initialize stop intent and stop pending intent
        stopIntent = new Intent("stopfoboExtraservice");
        // Binding to this package lets the receiver, which is not exported on Android 13+, get the
        // broadcast.
        stopIntent.setPackage(getPackageName());
        // FLAG_IMMUTABLE is required on Android 12+. FLAG_UPDATE_CURRENT reuses the request-code-0
        // broadcast PendingIntent.
        stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //notify
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Service", "Fobo Extra Service-> start");
        // The system may restart the service after a kill, and onCreate then runs its checks
        // again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("Service", "Fobo Extra Service-> destroy");
        super.onDestroy();
        instance = null;
        // The preference reset is skipped when there is no application instance.
        if (FoboApplication.instance != null) {
            // Missing airpair defaults to "", giving the key "_FEATURE". For airpair "AB12",
            // "AB12_FEATURE" is set to 0.
            String airpair = FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", "");
            FoboApplication.instance.putIntPreference(airpair + "_FEATURE", 0);
        }
        // onCreate may return before registering, so the catch keeps any unregister failure from
        // escaping onDestroy.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNotification() {
        //initialize main intent
        mainIntent = new Intent(this, FoboMainActivity.class);
        // Unlike FoboService's intent, tapping starts FoboMainActivity in a new task if needed and
        // clears activities above an existing instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //add airpair data
        Bundle mainIntentExtras = new Bundle(1);
        // The airpair value comes from the preference "<email>_AIRPAIR", or null when it is not
        // set.
        mainIntentExtras.putString("airpair", FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", null));
        mainIntent.putExtras(mainIntentExtras);
        mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);//pending intent

        // The channel is shared with FoboService, so whichever service runs first creates it with
        // low importance and no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, "Channel-Service", NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new Notification.Builder(this, channelId);
            notificationBuilder.setChannelId(channelId);
            notificationBuilder.setOnlyAlertOnce(false);
            notificationBuilder.build();
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        notificationBuilder
                .addAction(R.drawable.ic_notification_disable, "Disable", stopPendingIntent)
                .setContentIntent(mainPendingIntent)
                .setContentText("Running...")
                .setContentTitle("FOBO TAG Extra Service")
                .setOngoing(true).setSmallIcon(R.drawable.ic_notification);
        // Posting under id 509 again replaces this service's notification without touching
        // FoboService's 508.
        startForeground(509, notificationBuilder.build());
    }
}
