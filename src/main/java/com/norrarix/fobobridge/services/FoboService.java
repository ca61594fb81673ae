/*
 * Foreground service that keeps the app alive with an ongoing notification while the auth helper
 * has a database. onCreate checks for that database, publishes the service in the static instance,
 * registers a receiver for the app-local "stopfobobridgeservice" broadcast, and builds the stop
 * PendingIntent. It then calls showNotification, which relies on mainIntent and stopPendingIntent
 * already being set. The notification's Disable action sends that broadcast. The receiver stops
 * the service, disconnects Bluetooth when no activity is current, and kills the process. onDestroy
 * repeats the same cleanup, apart from the kill.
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

public class FoboService extends Service {

    /**
     * Set once onCreate passes the database check. Cleared by the stop broadcast and by onDestroy,
     * so a non-null value means the service has been set up.
     */
    public static FoboService instance;

    private BroadcastReceiver receiver;//stop broadcast
    private Intent stopIntent;//notification stop button
    private Intent mainIntent;
    private PendingIntent stopPendingIntent;//notification stop button
    private PendingIntent mainPendingIntent;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private NotificationChannel channel;
    /**
     * FoboServiceExtra uses the same channel id, so both services post to one channel.
     */
    private String channelId = "FOBO_channel_service";

    @Override
    public void onCreate() {
        Log.e("Service", "Fobo Service-> create");
        super.onCreate();

        // Returning here skips receiver registration and the notification, so instance stays null.
        if (FoboApplication.instance.getAuthHelper().getDatabase() == null) {
            Log.e("Service", "Fobo Service STOP-> user null");
            stopSelf();
            return;
        }

        instance = this;

        //initialize stop broadcast
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopForeground(true);
                stopSelf();
                instance = null;

                // onDestroy unregisters the same receiver afterwards. unregisterReceiver throws
                // IllegalArgumentException for a receiver that is not registered, and these
                // catches absorb that.
                try {
                    unregisterReceiver(receiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A visible screen keeps its Bluetooth connection. Only a background-only app
                // disconnects.
                if (FoboApplication.instance.getCurrentActivity() == null)
                    FoboApplication.instance.getBluetoothHelper().disconnect();

                // Ends the whole app process, not just this service, once cleanup is done.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        //initialize main intent
        mainIntent = new Intent(this, FoboMainActivity.class);

        //register receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("stopfobobridgeservice"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("stopfobobridgeservice"));

        //initialize stop intent and stop pending intent
        stopIntent = new Intent("stopfobobridgeservice");
        // Binding the broadcast to this package lets the receiver, which is not exported on
        // Android 13+, still receive it.
        stopIntent.setPackage(getPackageName());
        // Android 12+ requires FLAG_IMMUTABLE on PendingIntents. With FLAG_UPDATE_CURRENT, the
        // broadcast PendingIntent with request code 0 is reused and refreshed.
        stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //notify
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Service", "Fobo Service-> start");
        // With START_STICKY, the system recreates the service after killing it. onCreate then runs
        // the database check again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs started.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("Service", "Fobo Service-> destroy");
        super.onDestroy();
        instance = null;

        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike the receiver, this path also checks that the Bluetooth helper exists.
        if (FoboApplication.instance.getCurrentActivity() == null && FoboApplication.instance.getBluetoothHelper() != null)
            FoboApplication.instance.getBluetoothHelper().disconnect();
    }

    /**
     * This is public and posts again under the same id, so calling it later refreshes the airpair
     * extra in the notification.
     */
    public void showNotification() {
        //add airpair data
        Bundle mainIntentExtras = new Bundle(1);
        // The airpair value is read from the preference key "<email>_AIRPAIR"; for the email e,
        // that is "e_AIRPAIR". It is null if nothing was stored.
        mainIntentExtras.putString("airpair", FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", null));
        mainIntent.putExtras(mainIntentExtras);
        // FLAG_UPDATE_CURRENT swaps the extras of the existing PendingIntent, so tapping always
        // uses the newest airpair.
        mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);//pending intent

        // From Android O, a channel is required. It is created only when missing, with low
        // importance and no sound. Later calls reuse it unchanged.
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
                .setContentTitle("FOBO TAG Service")
                .setOngoing(true).setSmallIcon(R.drawable.ic_notification);
        // Id 508 differs from FoboServiceExtra's 509, so both notifications can show at once.
        startForeground(508, notificationBuilder.build());
    }
}
