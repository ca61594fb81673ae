/*
 * Posts the app's Android notifications: alerts, button presses, pages, SOS requests and map
 * events. Each one opens a specific activity through an immutable PendingIntent whose flags
 * restart that activity's task. Alerts get one id per airpair, handed out from 1 upward, so a
 * repeat alert for the same airpair replaces the earlier one. The other kinds use the fixed ids
 * 1002 to 1005, so each replaces its own previous notification. On Android O and later the
 * constructor makes sure a silent low-importance channel exists, and each show method plays the
 * chosen ringtone through RingtonePlayer when the ringer mode is normal. Every show method does
 * nothing unless the auth helper's database is non-null. Each call overwrites the shared builder
 * and currentNotificationId fields.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.activities.FoboButtonActivity;
import com.norrarix.fobobridge.activities.FoboMainActivity;
import com.norrarix.fobobridge.activities.HelpeeSosListActivity;
import com.norrarix.fobobridge.activities.HelperActivity;
import com.norrarix.fobobridge.activities.MapActivity;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper implements FoboApplication.ActivityListener {

    private Activity activity;
    /**
     * This holds the id used by the most recent show call, which is the one cancelLastNotification
     * removes. For example, it is 1003 right after showSosNotification.
     */
    private int currentNotificationId;
    /**
     * The id the next new airpair alert will receive. It starts at 1 and only ever increases.
     */
    private int nextNotificationId;
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    /**
     * Maps an airpair to its alert id. Entries are added but never removed, so an airpair keeps
     * the same id even after its notification has been cancelled.
     */
    private HashMap<String, Integer> notificationIds = new HashMap<>();
    private AudioAttributes audioAttributes;
    private NotificationChannel channel;
    private String channelId = "FOBO_channel_notification";

    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }

    public NotificationHelper(Activity activity) {
        currentNotificationId = 1;
        nextNotificationId = 1;
        this.activity = activity;
        notificationManager = (NotificationManager)
                FoboApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older devices skip creating a channel
        // and build notifications without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

        // Once a channel exists, Android keeps its importance and sound fixed. Reusing the
        // existing channel means the settings chosen when it was first created stay in effect.
        channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            channel = new NotificationChannel(channelId, "Channel-Notification", NotificationManager.IMPORTANCE_LOW);
            // The channel is silent; on O and later the sound comes from RingtonePlayer instead.
            channel.setSound(null,null);
            notificationManager.createNotificationChannel(channel);
        }
        }
    }

    /**
     * Does nothing for an airpair that has never raised an alert. The mapping is kept, so a later
     * alert for that airpair reuses the same id.
     */
    public void cancelByAirpair(String airpair) {

        if (notificationIds.get(airpair) != null) {
            int currentNotificationId = notificationIds.get(airpair);
            notificationManager.cancel(currentNotificationId);
        }
    }

    public void cancelLastNotification() {
        notificationManager.cancel(currentNotificationId);
    }

    public void cancelMapNotification() {
        // 1005 is the fixed id that showMapNotification posts under.
        notificationManager.cancel(1005);
    }

    public void cancelSosNotification() {
        // 1003 is the fixed id that showSosNotification posts under.
        notificationManager.cancel(1003);
    }

    public void cancelAll() {
        notificationManager.cancelAll();
    }

    public Uri getRingtoneUri() {
        String resource = FoboApplication.instance.getStringPreference("ringtone", "future");
        String formatted = "android.resource://com.norrarix.fobobridge/raw/fobo_" +
                resource.replaceAll("\\s+","").toLowerCase();

        return Uri.parse(formatted);
    }

    public void showAlertNotification(String titleCode, String content, String airpair, String warningMsg) {

        if(FoboApplication.instance.getAuthHelper().getDatabase() != null) {
            for (Map.Entry<String, Integer> entry : notificationIds.entrySet()) {
                Log.e("map", "" + entry.getKey() + entry.getValue());
            }
            // Assign one notification id per airpair
            if (!notificationIds.containsKey(airpair)) {
                // First use of an airpair: "A" gets 1 and nextNotificationId becomes 2, then "B"
                // gets 2. A second alert for "A" takes the else branch, reuses 1, and replaces the
                // first alert.
                notificationIds.put(airpair, nextNotificationId);
                currentNotificationId = nextNotificationId;
                nextNotificationId++;
            } else {
                currentNotificationId = notificationIds.get(airpair);
            }

            Intent targetIntent = new Intent(FoboApplication.instance, FoboMainActivity.class);
            Bundle notificationBundle = new Bundle(1);
            notificationBundle.putString("airpairNotification", airpair);

            targetIntent.putExtras(notificationBundle);
            // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK
            // together with CLEAR_TOP makes FoboMainActivity the only activity in a fresh task.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The request code is the current time in milliseconds cut down to an int, so it can
            // be negative. A different code for each call stops PendingIntent from handing back an
            // earlier matching intent that carries old extras, since extras are ignored when
            // intents are compared.
            int requestCode = (int) System.currentTimeMillis();
            // Newer Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE to be given. Immutable
            // means the intent's contents cannot be changed once it has been handed over.
            PendingIntent contentIntent = PendingIntent.getActivity(FoboApplication.instance, requestCode, targetIntent, PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    builder = new Notification.Builder(FoboApplication.instance,channelId)
                            .setChannelId(channelId);
                    builder.build();

                    AudioManager am = (AudioManager) FoboApplication.instance.getSystemService(Context.AUDIO_SERVICE);
                    // In silent or vibrate mode no ringtone is played on O and later. The channel
                    // itself is silent, so the notification then makes no sound at all.
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                        // The media volume is set to the notification volume before playback, and
                        // the previous media volume is handed to RingtonePlayer.playSoundAtVolume.
                        // The sound only plays when the ringer mode is normal.
                        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // The flags value 0 changes the volume without showing the volume panel.
                        // For example, with the media volume at 3 and the notification volume at
                        // 7, media is raised to 7 and 3 is passed to RingtonePlayer.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                am.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 0);

                        // Play the selected ringtone through the media stream
                        RingtonePlayer.playSoundAtVolume(FoboApplication.instance.getResources().getIdentifier("fobo_" +
                                        FoboApplication.instance.getStringPreference("ringtone", "future").replaceAll("\\s+", "").toLowerCase(),
                                "raw",
                                FoboApplication.instance.getPackageName()), currentVolume);
                    }

            }
            else
                builder = new Notification.Builder(FoboApplication.instance);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            {
                // Group APIs exist from API 20. Every alert is posted as the summary of the
                // "Alert" group.
                builder.setGroup("Alert");
                builder.setGroupSummary(true);
            }



            // Tapping the notification removes it because of autoCancel. The expanded view shows
            // the full content, and the title is always the warning string resource. From O, the
            // setSound value is ignored in favour of the channel's silent sound.
            builder.setAutoCancel(true)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(content))
                    .setContentText(content)
                    .setContentTitle(FoboApplication.instance.getString(R.string.dialog_title_warning))
                    .setSound(getRingtoneUri())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(contentIntent);

            Log.e("map notiId", currentNotificationId + " ");
            // Posting again under an id that is already shown replaces that notification instead
            // of adding a new one.
            notificationManager.notify(currentNotificationId, builder.build());
        }
    }

    /**
     * toMain is checked before toHelper. If both are false, the notification opens
     * FoboButtonActivity. toMain, toHelper and isShareeTag are unboxed, so passing null for any of
     * them that gets read throws NullPointerException.
     */
    public void showButtonNotification(String content, String airpair, Boolean toMain,Boolean toHelper,Boolean isShareeTag) {

        if(FoboApplication.instance.getAuthHelper().getDatabase() != null) {
            // 1004 is fixed, so a new button notification replaces the previous one. Only
            // cancelLastNotification or cancelAll removes it.
            currentNotificationId = 1004;
            Intent intent;
            if (toMain)
                intent = new Intent(FoboApplication.instance, FoboMainActivity.class);
            else if (toHelper)
                intent = new Intent(FoboApplication.instance, HelperActivity.class);
            else
                intent = new Intent(FoboApplication.instance, FoboButtonActivity.class);

            // The capacity given to Bundle is only an initial size. The four extras added here
            // still fit because the bundle grows as needed.
            Bundle bundle = new Bundle(1);
            bundle.putString("airpairNotification", airpair);
            bundle.putString("isFound", "found");
            bundle.putString("button", "button");
            bundle.putBoolean("isShareeTag",isShareeTag);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            int requestCode = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(FoboApplication.instance, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    builder = new Notification.Builder(FoboApplication.instance,channelId)
                            .setChannelId(channelId);
                    builder.build();
                    AudioManager am = (AudioManager) FoboApplication.instance.getSystemService(Context.AUDIO_SERVICE);
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                am.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 0);

                        RingtonePlayer.playSoundAtVolume(FoboApplication.instance.getResources().getIdentifier("fobo_" +
                                        FoboApplication.instance.getStringPreference("ringtone", "future").replaceAll("\\s+", "").toLowerCase(),
                                "raw",
                                FoboApplication.instance.getPackageName()), currentVolume);
                    }
            }
                else
                    builder = new Notification.Builder(FoboApplication.instance);

                    // Same layout as an alert, but with the button title string and without a
                    // group.
                    builder.setAutoCancel(true)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(content))
                            .setContentText(content)
                            .setSound(getRingtoneUri())
                            .setContentTitle(FoboApplication.instance.getString(R.string.label_fobo_button))

                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(contentIntent);


                    Log.e("map notiId", currentNotificationId + " ");
                    notificationManager.notify(currentNotificationId, builder.build());

        }
    }


    public void showPageNotification(String title, String content, int pageNumber) {

        if(FoboApplication.instance.getAuthHelper().getDatabase() != null) {
            // 1002 is fixed, so a new page replaces the earlier page notification.
            currentNotificationId = 1002;

            Intent targetIntent = new Intent(FoboApplication.instance, HelperActivity.class);
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            int requestCode = (int) System.currentTimeMillis();
            Bundle notificationBundle = new Bundle(1);
            // HelperActivity receives the page number together with the title and content, and
            // "ownNotification" set to true.
            notificationBundle.putInt("page", pageNumber);
            notificationBundle.putString("content", content);
            notificationBundle.putString("title", title);
            notificationBundle.putBoolean("ownNotification", true);
            targetIntent.putExtras(notificationBundle);

            PendingIntent contentIntent = PendingIntent.getActivity(FoboApplication.instance, requestCode, targetIntent, PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(FoboApplication.instance, channelId)
                            .setChannelId(channelId);
                    builder.build();
                    AudioManager am = (AudioManager) FoboApplication.instance.getSystemService(Context.AUDIO_SERVICE);
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                am.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 0);

                        RingtonePlayer.playSoundAtVolume(FoboApplication.instance.getResources().getIdentifier("fobo_" +
                                        FoboApplication.instance.getStringPreference("ringtone", "future").replaceAll("\\s+", "").toLowerCase(),
                                "raw",
                                FoboApplication.instance.getPackageName()), currentVolume);
                    }
                }
                else
                    builder = new Notification.Builder(FoboApplication.instance);

                builder.setAutoCancel(true)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(content))
                        .setContentText(content)
                        .setContentTitle(title)
                        .setSound(getRingtoneUri())
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(contentIntent);


                notificationManager.notify(currentNotificationId, builder.build());

        }
    }

    public void showSosNotification(String title, String content, String name, String id) {

        if(FoboApplication.instance.getAuthHelper().getDatabase() != null) {
            // 1003 is the id that cancelSosNotification removes.
            currentNotificationId = 1003;

            Intent targetIntent = new Intent(FoboApplication.instance, HelpeeSosListActivity.class);
            Bundle notificationBundle = new Bundle(1);
            // The id parameter is stored under the "email" key for HelpeeSosListActivity.
            notificationBundle.putString("email", id);
            notificationBundle.putString("name", name);
            notificationBundle.putString("title", title);
            notificationBundle.putString("content", content);
            notificationBundle.putBoolean("ownNotification", true);
            targetIntent.putExtras(notificationBundle);
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            int requestCode = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(FoboApplication.instance, requestCode, targetIntent, PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                builder = new Notification.Builder(FoboApplication.instance, channelId)
                        .setChannelId(channelId);
                builder.build();
                AudioManager am = (AudioManager) FoboApplication.instance.getSystemService(Context.AUDIO_SERVICE);
                if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                    int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,
                            am.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 0);

                    RingtonePlayer.playSoundAtVolume(FoboApplication.instance.getResources().getIdentifier("fobo_" +
                                    FoboApplication.instance.getStringPreference("ringtone", "future").replaceAll("\\s+", "").toLowerCase(),
                            "raw",
                            FoboApplication.instance.getPackageName()), currentVolume);
                }
            }
                else
                    builder = new Notification.Builder(FoboApplication.instance);

                builder.setAutoCancel(true)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(content))
                        .setContentText(content)
                        .setContentTitle(title)
                        .setSound(getRingtoneUri())

                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(contentIntent);

                notificationManager.notify(currentNotificationId, builder.build());

        }
    }

    public void showMapNotification(String name, String content, String airpair, String shortTag, String bda, double lat, double lng, float lastAccuracy, double lastDisconnect, boolean isMap) {

        if(FoboApplication.instance.getAuthHelper().getDatabase() != null) {
            currentNotificationId = 1005;

            Intent targetIntent;

            // Only when isMap is true does the intent open MapActivity carrying the tag's last
            // location. lastAccuracy is stored as a float and the other numbers as doubles. When
            // isMap is false, FoboMainActivity opens with no extras.
            if (isMap) {
                targetIntent = new Intent(FoboApplication.instance, MapActivity.class);
                Bundle notificationBundle = new Bundle(1);
                notificationBundle.putString("gsNotification", airpair);
                notificationBundle.putString("shortTagNotification", shortTag);
                notificationBundle.putString("bda", bda);
                notificationBundle.putDouble("lastLat", lat);
                notificationBundle.putDouble("lastLng", lng);
                notificationBundle.putDouble("lastDisconnect", lastDisconnect);
                notificationBundle.putFloat("lastAccuracy", lastAccuracy);
                targetIntent.putExtras(notificationBundle);
            } else {
                targetIntent = new Intent(FoboApplication.instance, FoboMainActivity.class);
            }

            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            int requestCode = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(FoboApplication.instance, requestCode, targetIntent, PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    builder = new Notification.Builder(FoboApplication.instance, channelId)
                            .setChannelId(channelId);
                    builder.build();
                AudioManager am = (AudioManager) FoboApplication.instance.getSystemService(Context.AUDIO_SERVICE);
                if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                    int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,
                            am.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 0);

                    RingtonePlayer.playSoundAtVolume(FoboApplication.instance.getResources().getIdentifier("fobo_" +
                                    FoboApplication.instance.getStringPreference("ringtone", "future").replaceAll("\\s+", "").toLowerCase(),
                            "raw",
                            FoboApplication.instance.getPackageName()), currentVolume);
                }
            }
                else
                    builder = new Notification.Builder(FoboApplication.instance);

                builder.setAutoCancel(true)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(content))
                        .setContentText(content)
                        .setContentTitle(name)
                        .setSound(getRingtoneUri())

                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(contentIntent);

                notificationManager.notify(currentNotificationId, builder.build());

        }
    }
}
