package com.norrarix.fobobridge.dialogs;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.norrarix.fobobridge.FoboApplication;

import java.io.IOException;

/**
 * Holds two independent players in static fields, one looping ringtone and one short sound, so
 * each can be stopped from anywhere without keeping a reference.
 */
public class RingtonePlayer {

    private static MediaPlayer ringtonePlayer;
    private static AudioManager audioManager;

    private static Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

    private static MediaPlayer soundPlayer;

    public static void playRingtone(Context context)
    {
        try
        {
            // A new player is created on every call; a ringtone already playing is stopped and
            // released first, so the old player is not lost unreleased.
            stopRingtone();
            ringtonePlayer = new MediaPlayer();

            ringtonePlayer.setDataSource(context, defaultRingtoneUri);
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringtonePlayer.setLooping(true);
            // prepare() runs synchronously and must come after the data source and stream type are
            // set, and before start().
            ringtonePlayer.prepare();
            ringtonePlayer.start();

            AudioManager audio = (AudioManager) FoboApplication.instance.getSystemService(Context.AUDIO_SERVICE);

            // Raises the ring stream to its maximum with no UI flag, so the user's ring volume
            // stays changed after the ringtone stops.
            audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        }
        catch (IOException e) {
            e.printStackTrace();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    public static void playSound(int resource) {

        // Only one short sound plays at a time; the previous one, running or finished, is stopped
        // and released before being replaced.
        if(soundPlayer != null) {
            stopSound();
        }

        soundPlayer = MediaPlayer.create(FoboApplication.instance.getApplicationContext(), resource);
        soundPlayer.start();
    }

    public static void playSoundAtVolume(int resource, final int volume) {

        if(soundPlayer != null) {
            stopSound();
        }

        soundPlayer = MediaPlayer.create(FoboApplication.instance.getApplicationContext(), resource);
        // Restore the music stream volume once the sound has finished
        soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The volume is applied only on natural completion, not when stopSound cuts the
                // sound short.
                audioManager = (AudioManager) FoboApplication.instance.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        });
        soundPlayer.start();

    }

    public static void stopSound() {
        try {
            // A sound that has already finished is released and set to null too.
            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer.release();
                soundPlayer = null;
            }
        }
        catch (Exception e) { }
    }

    public static boolean isRingtonePlaying()
    {
        try {
            return ringtonePlayer != null && ringtonePlayer.isPlaying();
        }
        catch(Exception e) {
            // A player in an illegal state reports as playing, so the stop methods still try to
            // release it; their catch absorbs any failure.
            return true;
        }
    }

    public static void stopRingtone() {
        try {
            if (isRingtonePlaying()) {
                ringtonePlayer.stop();
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
        }
        catch(Exception e) { }
    }

    public static boolean isSoundPlaying()
    {
        try {
            return soundPlayer != null && soundPlayer.isPlaying();
        }
        catch(Exception e) {
            return true;
        }
    }

}
