/*
 * Manages an SOS feature built on Couchbase Lite documents: helper relationships between two
 * users, an optional countdown, repeated microphone clips and alert documents that carry location
 * and sound. Each relationship method loads the document keyed "requestor::helper", with both
 * emails lowercased, and checks its "status". When the transition is allowed, it saves a new
 * status with a timestamp in seconds. startTimer counts down and then calls startSos, which runs
 * recordSoundClip at once and every 50 seconds; each clip stops 10 seconds later, and sendSosAlert
 * saves an alert addressed to the active helpers. stopSos, cancelSosTimer and the countdown's
 * finish share the recorder, the timers, durationLimit and the "_SOSTIMER" preference.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.documents.ProfileDocument;
import com.norrarix.fobobridge.documents.SoundDocument;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.services.FoboServiceExtra;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SosHelper implements FoboApplication.ActivityListener {

    private MediaRecorder recorder = null;
    /**
     * Every clip is written to this one fixed path, so each new recording overwrites the last, and
     * an alert attaches whichever clip is there when it is sent.
     */
    private static String soundFilePath = Environment.getExternalStorageDirectory() + "/Documents/SOS.mpeg";
    /**
     * recordSoundClip replaces this with a new Timer for every clip; the stop branch cancels
     * whichever one is current.
     */
    Timer stopTimer = new Timer();
    /**
     * Repeats clip recording every 50 seconds from startSos until stopSos cancels it.
     */
    private Timer recordingTimer;
    private Vibrator vibrator;

    private CountDownTimer countDownTimer;
    private SosTimerListener timerListener;
    /**
     * True from startTimer until the countdown finishes or is cancelled through cancelSosTimer or
     * stopSos.
     */
    private boolean timerRunning=false;
    private String message;
    private Activity activity;

    public SosHelper(Activity activity){
        vibrator = (Vibrator) FoboApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);
        this.activity = activity;
    }


    /**
     * Replaces the held activity reference each time the application reports a different activity.
     */
    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called by the helper, who is the signed-in user, to accept a pending request from uEmail;
     * the document id puts the requestor first, so here the signed-in email is the second part.
     * Returns false without writing when the document has no revision, no status or a status other
     * than "requested".
     */
    public boolean acceptRequest(String uEmail) throws CouchbaseLiteException, FileNotFoundException{
        String rUserName = FoboApplication.instance.getAuthHelper().getEmail().toLowerCase();
        String requestor = uEmail.toLowerCase();

        Document doc = FoboApplication.instance.getDatabaseHelper().getDocument(requestor + "::" + rUserName);

        // A document with no current revision has never been saved, so there is no request to act
        // on.
        if(doc.getCurrentRevision() == null){
            return false;
        }
        if(doc.getProperty("status") == null)
            return false;
        if(!doc.getProperty("status").equals("requested"))
            return false;

        ProfileDocument profile = new ProfileDocument(requestor + "::" + rUserName);
        // Timestamps are stored in whole seconds since the epoch, the unit that requestHelp
        // compares against.
        profile.setProperty("lastRequested", (new Date().getTime() / 1000));
        profile.setProperty("status", "accepted");
        profile.save();
        return true;
    }

    /**
     * Lets the helper end an accepted relationship; only "accepted" moves to "deleted", after
     * which sendHelperRequest may create the pairing again.
     */
    public boolean deleteHelper(String uEmail) throws CouchbaseLiteException, FileNotFoundException{
        String rUserName = FoboApplication.instance.getAuthHelper().getEmail().toLowerCase();
        String requestor = uEmail.toLowerCase();

        Document doc = FoboApplication.instance.getDatabaseHelper().getDocument(requestor + "::" + rUserName);

        if(doc.getCurrentRevision() == null){
            return false;
        }
        if(doc.getProperty("status") == null)
            return false;
        if(!doc.getProperty("status").equals("accepted"))
            return false;

        ProfileDocument profile = new ProfileDocument(requestor + "::" + rUserName);
        profile.setProperty("lastRequested", (new Date().getTime() / 1000));
        profile.setProperty("status", "deleted");
        profile.save();
        return true;
    }

    /**
     * Uses the same lookup as acceptRequest but moves a "requested" pairing to "rejected", which
     * the requestor can later re-send through requestHelp or cancel.
     */
    public boolean rejectRequest(String uEmail) throws CouchbaseLiteException, FileNotFoundException{
        String rUserName = FoboApplication.instance.getAuthHelper().getEmail().toLowerCase();
        String requestor = uEmail.toLowerCase();

        Document doc = FoboApplication.instance.getDatabaseHelper().getDocument(requestor + "::" + rUserName);

        if(doc.getCurrentRevision() == null){
            return false;
        }
        if(doc.getProperty("status") == null)
            return false;
        if(!doc.getProperty("status").equals("requested"))
            return false;

        ProfileDocument profile = new ProfileDocument(requestor + "::" + rUserName);
        profile.setProperty("lastRequested", (new Date().getTime() / 1000));
        profile.setProperty("status", "rejected");
        profile.save();
        return true;
    }

    /**
     * Here the signed-in user is the requestor and uEmail is the helper, the reverse of
     * acceptRequest. A pairing that is "requested", "accepted" or "rejected" can be cancelled;
     * "cancelled" or "deleted" documents return false unchanged.
     */
    public boolean cancelRequest(String uEmail) throws CouchbaseLiteException, FileNotFoundException{
        String requestor = FoboApplication.instance.getAuthHelper().getEmail().toLowerCase();
        String rUserName = uEmail.toLowerCase();

        Document doc = FoboApplication.instance.getDatabaseHelper().getDocument(requestor + "::" + rUserName);

        if(doc.getCurrentRevision() == null){
            return false;
        }
        if(doc.getProperty("status") == null)
            return false;
        if(!(doc.getProperty("status").equals("requested") || doc.getProperty("status").equals("accepted") || doc.getProperty("status").equals("rejected")))
            return false;


        ProfileDocument profile = new ProfileDocument(requestor + "::" + rUserName);
        profile.setProperty("lastRequested", (new Date().getTime() / 1000));
        profile.setProperty("status", "cancelled");
        profile.save();
        return true;
    }

    // Returns -1 if no request can be made, the seconds left while the last request is under a day old, 0 once re-requested
    public int requestHelp(String uEmail) throws CouchbaseLiteException, FileNotFoundException{
        // Only "requested" or "rejected" pairings can be re-sent; a rejected one is re-sent at
        // once with no waiting period.
        String requestor = FoboApplication.instance.getAuthHelper().getEmail().toLowerCase();
        String rUserName = uEmail.toLowerCase();

        Document doc = FoboApplication.instance.getDatabaseHelper().getDocument(requestor + "::" + rUserName);

        if(doc.getCurrentRevision() == null){
            return -1;
        }
        if(doc.getProperty("status") == null)
            return -1;
        if(!(doc.getProperty("status").equals("requested") || doc.getProperty("status").equals("rejected")))
            return -1;

        if(doc.getProperty("status").equals("requested")){
            // lastRequested is parsed from its string form through BigDecimal, so whichever
            // numeric type the stored value comes back as is accepted. For example, a request
            // saved 3600 seconds ago gives 3600, which is within 86400, so the method returns
            // 82800 and writes nothing.
            if(((new Date().getTime() / 1000) - (new BigDecimal(doc.getProperty("lastRequested").toString())).intValue()) <= 86400){
                return 86400 - ((int)(new Date().getTime() / 1000) - (new BigDecimal(doc.getProperty("lastRequested").toString()).intValue()));
            }
        }

        // Reached for a rejected pairing or one requested more than a day ago; the timestamp is
        // reset, so the next day-long wait starts now.
        ProfileDocument profile = new ProfileDocument(requestor + "::" + rUserName);
        profile.setProperty("lastRequested", (new Date().getTime() / 1000));
        profile.setProperty("status", "requested");
        profile.save();
        return 0;
    }

    /**
     * Creates the pairing document from the signed-in user to helperEmail. An existing document
     * blocks a new request unless it is unsaved, has no status, or has ended as "cancelled" or
     * "deleted"; in those cases the same id is rewritten with fresh helpee and helper details.
     */
    public boolean sendHelperRequest(String helperEmail, String helperName) throws CouchbaseLiteException, FileNotFoundException{
        String requestor = FoboApplication.instance.getAuthHelper().getEmail().toLowerCase();
        String rUserName = helperEmail.toLowerCase();

        Document d = FoboApplication.instance.getDatabaseHelper().getDocument(requestor + "::" + rUserName);
        if(d.getCurrentRevision() != null && d.getProperty("status") != null && !(d.getProperty("status").equals("cancelled"))  && !(d.getProperty("status").equals("deleted"))){
                return false;
        }

        ProfileDocument profile = new ProfileDocument(requestor + "::" + rUserName);

        Map<String, Object> helpee = new HashMap<String, Object>();
        // The signed-in user's own document supplies the helpee contact fields that are copied
        // into the request.
        TagListDocument document =  FoboApplication.instance.getAuthHelper().getDatabase();

        helpee.put("email",  document.getProperty("email"));
        helpee.put("name",  document.getProperty("name"));
        helpee.put("phone",  document.getProperty("phone"));

        profile.setProperty("helpee", helpee);


        Map<String, Object> helper = new HashMap<String, Object>();
        helper.put("email", rUserName);
        helper.put("name", helperName);

        profile.setProperty("helper", helper);

        profile.setProperty("lastRequested", (new Date().getTime() / 1000));
        profile.setProperty("status", "requested");
        profile.setProperty("type", "helper");
        profile.save();
        return true;
    }


    /**
     * Gathers the helpers from the active-helpers view and saves one alert document addressed to
     * them. Returns false and writes nothing when no row has a "helper" map.
     */
    private boolean sendSosAlert() throws CouchbaseLiteException, FileNotFoundException{
        Log.i("Start Sos.", "Sos Helper");

        long timestamp = (new Date().getTime() / 1000);

        List<String> emails = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        List<String> phones = new ArrayList<String>();
        TagListDocument document = FoboApplication.instance.getAuthHelper().getDatabase();

        Query query = FoboApplication.instance.getDatabaseHelper().getActiveHelpersView().createQuery();
        // Prefetch loads each row's document with the query, so row.getDocument needs no separate
        // load per row.
        query.setPrefetch(true);
        QueryEnumerator result = query.run();


        for (Iterator<QueryRow> enm = result; enm.hasNext( ); ) {
            QueryRow row = enm.next();
            Document doc = row.getDocument();

            if(doc.getProperty("helper") != null){
                // The three lists are filled together, so index i of emails, names and phones
                // describes the same helper, with null where a map lacks that key.
                Map<String, String> helper = (Map<String, String>)doc.getProperty("helper");
                emails.add(helper.get("email"));
                names.add(helper.get("name"));
                phones.add(helper.get("phone"));
            }
        }

        if(emails.size() == 0){
            return false;
        }

        // The id combines the sender's email with the timestamp in seconds, so alerts sent in
        // different seconds get separate documents instead of overwriting one.
        SoundDocument sosDoc = new SoundDocument("SOS::" + document.getProperty("email") + "::" + timestamp);

        sosDoc.setProperty("email", document.getProperty("email"));
        sosDoc.setProperty("emails", emails);
        sosDoc.setProperty("lastRequested", timestamp);
        sosDoc.setProperty("message", document.getProperty("sosMessage"));
        sosDoc.setProperty("name", document.getProperty("name"));
        sosDoc.setProperty("names", names);
        sosDoc.setProperty("phone", document.getProperty("phone"));
        sosDoc.setProperty("phones", phones);
        sosDoc.setProperty("type", "sos");


        File f = new File(soundFilePath);

        // The clip is attached only if the file exists; otherwise the alert is saved without
        // sound, for example when no clip has ever been recorded.
        if(f.exists()) {
            sosDoc.setAttachment("sound", Uri.fromFile(f), "sound/mpeg");
        }else{
            Log.e("Sos", "Get file error");
        }
        sosDoc.setProperty("lastLat", FoboApplication.instance.getGpsHelper().getLatitude());
        sosDoc.setProperty("lastLng", FoboApplication.instance.getGpsHelper().getLongitude());

        sosDoc.save();
        return true;
    }

    /**
     * Loads the alert document by its id and returns the sound stream that SoundDocument provides.
     */
    public InputStream getSoundStream(String sosId) throws CouchbaseLiteException, FileNotFoundException{
        SoundDocument document = new SoundDocument(sosId);
        return document.getSound();
    }

    /**
     * Stores the countdown deadline as an absolute time in milliseconds under the user's
     * "_SOSTIMER" preference key, then starts a CountDownTimer that ticks every second. For
     * example, mins 2 and seconds 30 give 150000 ms, so the stored value is the current time plus
     * 150000.
     */
    public void startTimer(final String smsMessage, int mins, int seconds, SosTimerListener listener){
        timerListener = listener;
        message = smsMessage;
        long remainingMillis = ((mins * 60) + seconds) * 1000;
        FoboApplication.instance.putLongPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_SOSTIMER", remainingMillis + (new Date()).getTime());
        Log.e("Milisecond save", (remainingMillis + (new Date()).getTime()) + "");
        // Starting again replaces any running countdown instead of running two.
        if(countDownTimer != null)
            countDownTimer.cancel();
        timerRunning = true;
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {

            public void onTick(long millisUntilFinished) {
                if(timerListener != null){
                    // For example, millisUntilFinished of 95000 gives sec 95, reported as 1 minute
                    // and 35 seconds.
                    int sec = (int)Math.floor(millisUntilFinished / 1000);
                    timerListener.onMinutesTick(sec / 60);
                    timerListener.onSecondsTick(sec % 60);
                }
            }

            public void onFinish() {
                // The countdown's own SOS uses duration type 2, which stopSos compares against
                // durationLimit to decide whether recording stops.
                startSos(2, smsMessage);
                if(timerListener != null){
                    timerListener.onTimerFinished();
                    // Clearing the listener keeps any later tick or finish from reaching the
                    // listener that started this countdown.
                    timerListener = null;
                }
                // Replaces the stored deadline with null under the same key once the SOS has
                // begun.
                FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_SOSTIMER", null);
                Log.e("Milisecond save 1 ", "null");
                if(countDownTimer != null){
                    timerRunning = false;
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        }.start();
    }

    /**
     * Cancels only the countdown; recording already started by startSos keeps running.
     */
    public void cancelSosTimer(){
        if(countDownTimer != null){
            timerRunning = false;
            countDownTimer.cancel();
            timerListener = null;
        }
        FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_SOSTIMER", null);
        Log.e("Milisecond save 2", "null");
    }

    /**
     * Zero means no SOS recording is active; otherwise this holds the duration type passed to the
     * startSos call that began it.
     */
    private int durationLimit = 0;
    public void startSos(int durationType, String smsMessage){
        message = smsMessage;
        Log.e("SOS", "Helper start!");
        // The callback and the notification are updated on every call, even when an SOS is already
        // active.
        if(sosCallback != null){
            sosCallback.onStart();
        }

        if(FoboServiceExtra.instance != null) {
            FoboServiceExtra.instance.showNotification();
        }else{
            // When the service instance does not exist yet, the service is started instead, and
            // the notification is not shown from here in that case.
            Intent i = new Intent(FoboApplication.instance, FoboServiceExtra.class);
            FoboApplication.instance.startService(i);
        }
        // A second startSos while recording is active schedules no extra timer and leaves
        // durationLimit unchanged; only the message is updated.
        if(durationLimit == 0) {
            Log.e("SOS", "Started!");

            // Records a new clip every 50 seconds while the SOS is active
            recordingTimer = new Timer();
            recordingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    recordSoundClip(true);
                    Log.e("SOS", "Start Record!");
                }
            }, 0,50000);
            durationLimit = durationType;
        }
    }

    /**
     * Synchronized on the helper, so starting a clip, the stop task and the stop branch never
     * touch the shared recorder at the same time. With record true it records the microphone to
     * soundFilePath as AAC in an MPEG-4 container, mono at 16000 Hz. With record false it stops
     * any live clip and its pending stop task.
     */
    private synchronized void recordSoundClip(boolean record){
        // The output file sits in the Documents folder, which must exist before the recorder
        // writes to it.
        ensureDocumentsDirectory();
        if(record) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(soundFilePath);
            try {
                // If prepare fails, the recorder is released and not started; the alert is still sent.
                recorder.prepare();
                recorder.start();
            } catch (IOException e) {
                Log.e("SOS", "prepare() failed");
                recorder.release();
                recorder = null;
            }

            // Stops the clip after 10 seconds and sends it with the alert
            stopTimer = new Timer();
            stopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The recorder may already have been released by stopSos, so this check avoids
                    // stopping it twice; the lock keeps stopSos out between the check and the release.
                    synchronized (SosHelper.this) {
                        if (recorder != null) {
                            Log.e("SOS", "Recorder Stop");
                            recorder.stop();
                            recorder.release();
                            recorder = null;
                        }
                    }
                    Log.e("SOS", "Recorder Stop");
                    // Each stop timer runs a single task, so it is shut down after use; the next
                    // clip creates its own.
                    stopTimer.cancel();
                    stopTimer.purge();

                    try {
                        if (sendSosAlert()) {
                            // A short vibration confirms that the alert was saved; when there is
                            // no helper, any vibration is cancelled instead.
                            vibrator.vibrate(500);
                            Log.e("SOS", "Sent!");
                        } else {
                            vibrator.cancel();
                            Log.e("SOS", "No helper!");
                        }
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 10000);
        }else{
            // Any exception from stop or release is ignored, so the stop timer below is still
            // cancelled and stopSos carries on.
            if(recorder != null) {
                try {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                } catch (Exception e) {

                }
            }
            // Cancelling the pending stop task also skips the alert that task would have sent for
            // this clip.
            if(stopTimer != null){
                stopTimer.cancel();
                stopTimer.purge();
            }
        }
    }

    /**
     * Creates the Documents folder on external storage when it is absent; the mkdirs result is not
     * checked, so the method returns true either way.
     */
    public boolean ensureDocumentsDirectory(){
        File file = new File(Environment.getExternalStorageDirectory(), "Documents");
        if(!file.exists()){
            file.mkdirs();
        }
        return true;
    }

    /**
     * Reports the duration type of the active SOS, or 0 when none is active.
     */
    public int getSosType(){
        return durationLimit;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public String getMessage(){
        return this.message;
    }

    /**
     * Always clears the message, notifies the callback and takes the service out of the
     * foreground. Recording stops only when durationType is at least durationLimit: an SOS started
     * with type 2 by the countdown ends on stopSos(2) but keeps recording after stopSos(1).
     */
    public void stopSos(int durationType){
        message = null;
        if(sosCallback != null) {
            Log.e("SOS", "sosCallBack onStop!");
            sosCallback.onStop();
        }
        if(FoboServiceExtra.instance != null){
            FoboServiceExtra.instance.stopForeground(true);
        }
        if(durationType >= durationLimit) {
            Log.e("SOS", "Stopped!");
            recordSoundClip(false);
            if (recordingTimer != null) {
                recordingTimer.cancel();
                recordingTimer.purge();
            }
            // Resetting to 0 lets the next startSos schedule recording again.
            durationLimit = 0;
        }

        // Any countdown is also cancelled and its listener dropped, and the stored deadline is
        // cleared, whether or not recording stopped.
        if(countDownTimer != null){
            timerRunning = false;
            countDownTimer.cancel();
            timerListener = null;
        }

        FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_SOSTIMER", null);
        Log.e("Milisecond save 3", "null");
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }

    private SosCallback sosCallback;

    /**
     * Only one callback is held, so registering replaces the previous one.
     */
    public void registerCallback(SosCallback callback){
        Log.e("SOScallback", "register()");
        sosCallback = callback;
    }

    public void unregisterCallback(){
        Log.e("SOScallback", "null");
        sosCallback = null;
    }

    /**
     * Invoked on whichever thread calls startSos or stopSos, including the countdown's finish.
     */
    public interface SosCallback {
        void onStart();
        void onStop();
    }


    /**
     * On each tick the countdown reports the time left split into minutes and then seconds,
     * followed by a single finish call at the end.
     */
    public interface SosTimerListener{
        void onSecondsTick(int seconds);
        void onMinutesTick(int minutes);
        void onTimerFinished();
    }
}
