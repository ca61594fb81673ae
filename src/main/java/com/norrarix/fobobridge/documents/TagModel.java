package com.norrarix.fobobridge.documents;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.ble.AirpairGattCallback;
import com.norrarix.fobobridge.dialogs.RingtonePlayer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one owned tag document (airpair, bda, type, name, color, photo, sortOrder, shareList,
 * safezoneStatus, battery and the connection fields) and its live BLE session, which speaks
 * through AirpairGattCallback. The feature (0 RemindMe, 1 FindMe, 2 DontMoveMe, 3 PromptMe, 4-5
 * SOS) is kept in the "<tagId>_FEATURE" preference and written to the tag while it is connected.
 */
public class TagModel extends CouchDocument {

    public interface TagEventListener {
        default void onConnected() {}
        default void onDisconnected() {}
        default void onReset() {}
        default void onRssiUpdated(int rssi) {}
        default void onBatteryUpdated(int battery) {}
        default void onSafezoneChanged(int status) {}
        default void onFeatureChanged(int feature) {}
        default void onPreFunctionChanged(String preFunction) {}
        default void onRingingStarted(Boolean ringing) {}
        default void onRingingChanged(Boolean ringing) {}
        default void onLockChanged(Boolean locked) {}
        default void onDontMoveStarted(long date) {}
        default void onDontMoveDisconnect() {}
        default void onSensitivityFar() {}
        default void onAlertTime(int time) {}
        default void onSharingChanged(Boolean connected, String sharee) {}
    }

    public interface StatusListener {
        default void onConnected() {}
        default void onDisconnected() {}
    }

    public interface ChangeNotifier {
        default void onChange() {}
    }

    public interface ToggleListener {
        default void onToggle(boolean success) {}
    }

    // The password every tag session sends, as MapActivity's and ShareeTag's sessions do.
    public static final String PASSWORD = "Example_Magic_#";
    // A lost link that is not back within BaseGattCallback's handshake timeout raises the alert.
    private static final long DISCONNECT_DELAY = 30000;
    /**
     * RSSI is read once a second while connected.
     */
    private static final long RSSI_PERIOD = 1000;
    // Below -80 is the "far" band of the signal bars.
    static final int FAR_RSSI = -80;

    private TagListDocument tagList;
    private Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private String address;
    private boolean chunked;
    private AirpairGattCallback gattCallback;
    /**
     * firstConnect is true until the first linkUp, and becomes true again after resetConnecting
     * and every silent close.
     */
    private boolean connected, connectPending, firstConnect = true;
    private boolean alertPending, ringing, movementAlert, dontMoveAlert, sensitivityAlert;
    private int rssi;
    private int safezoneStatus;
    private ArrayList<WatchedDocument> shareSessions = new ArrayList<>();
    private WatchedDocument sharingSession;
    private TagEventListener listener;
    private StatusListener statusListener;
    private ChangeNotifier changeListener;
    private ToggleListener toggleListener;

    private Runnable disconnectAlert = new Runnable() {
        @Override
        public void run() {
            // The link came back within the delay, so no alert is raised.
            if (connected) return;
            // The DontMoveMe wording is used only when the tag had confirmed its lock; an unlocked
            // DontMoveMe tag gets the plain disconnect alert.
            boolean dontMove = getFeature() == 2 && dontMoveAlert;
            alert(dontMove ? R.string.error_dont_move_disconnect : R.string.error_disconnect);
            if (listener != null) {
                if (dontMove) {
                    listener.onDontMoveDisconnect();
                } else {
                    listener.onDisconnected();
                }
            }
        }
    };

    private Runnable rssiPoll = new Runnable() {
        @Override
        public void run() {
            // The poll stops rescheduling itself once the link is down; linkUp starts it again.
            if (connected && gattCallback != null) {
                gattCallback.readRssi();
                handler.postDelayed(this, RSSI_PERIOD);
            }
        }
    };

    public TagModel(String id, TagListDocument tagList) {
        super(id);
        this.tagList = tagList;
        // The cached status lets changed() report only real changes of safezoneStatus.
        safezoneStatus = intProperty("safezoneStatus");

        // Every sharee in shareList has a share document whose changes this owner watches.
        if (getProperty("shareList") != null) {
            for (String email : (List<String>) getProperty("shareList")) {
                registerShareSession("SHARE::" + id + "::" + email);
            }
        }
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        // The first change event after creation marks the document ready, and readyCallback fires
        // only then.
        if (isNew) {
            isNew = false;
            if (readyCallback != null) readyCallback.onReady();
        }
        int status = intProperty("safezoneStatus");
        if (status != safezoneStatus) {
            safezoneStatus = status;
            if (listener != null) listener.onSafezoneChanged(status);
        }
        if (changeListener != null) changeListener.onChange();
    }

    public String getTagId() {
        return document.getId();
    }

    public String getBda() {
        return (String) getProperty("bda");
    }

    public int getSortOrder() {
        return intProperty("sortOrder");
    }

    public InputStream getPhotoStream() throws CouchbaseLiteException, FileNotFoundException {
        return openAttachment("photo");
    }

    public int getRssi() {
        return rssi;
    }

    public int getFeature() {
        // A tag that never had a feature set runs RemindMe (0).
        return FoboApplication.instance.getIntPreference(getTagId() + "_FEATURE", 0);
    }

    /**
     * FindMe rings the tag, DontMoveMe switches its movement notification on (and reads the
     * movements it logged), RemindMe and PromptMe set its link-loss tone; leaving FindMe or
     * DontMoveMe switches those off again.
     */
    public void setFeature(int feature) {
        // The old feature is read before it is overwritten so that writeFeature can switch the old
        // mode off.
        int previous = getFeature();
        FoboApplication.instance.putIntPreference(getTagId() + "_FEATURE", feature);
        // A disconnected tag gets the feature from linkUp on its next connection.
        if (connected) writeFeature(gattCallback, previous, feature);
        if (listener != null) listener.onFeatureChanged(feature);
    }

    /**
     * Writes a change of feature to a connected tag; an owned tag and a shared one write it alike.
     */
    static void writeFeature(AirpairGattCallback gattCallback, int previous, int feature) {
        // previous is -1 from linkUp, so nothing is switched off there. For example, 1 to 2 writes
        // writeOff and then updateTiltNotification(true, true).
        if (previous == 1 && feature != 1) gattCallback.writeOff();
        if (previous == 2 && feature != 2) gattCallback.updateTiltNotification(false, false);
        if (feature == 1) {
            gattCallback.writeOn();
        } else if (feature == 2) {
            gattCallback.updateTiltNotification(true, true);
        } else if (feature == 0 || feature == 3) {
            gattCallback.setLinkLostTone(feature == 0, true);
        }
    }

    /**
     * Called for every scan result of the tag: a session already pending or live is kept.
     * chunk is true for a Max, whose battery and movement log are read in chunks.
     */
    public void connect(BluetoothDevice device, String address, boolean chunk) {
        // Repeated scan results for a tag that is connecting or connected are ignored.
        if (connected || connectPending) return;
        connectPending = true;
        this.device = device;
        this.address = address;
        chunked = chunk;
        // Movements the tag logged after it was last lost count as DontMoveMe moves.
        int since = getProperty("lastDisconnected") != null ? intProperty("lastDisconnected") : (int) (System.currentTimeMillis() / 1000);
        gattCallback = new AirpairGattCallback(getTagId(), address, PASSWORD, chunk, since, new AirpairGattCallback.GattListener() {
            @Override
            public void onReady() {
                linkUp();
            }

            // All three ways of losing the link go through linkDown, which does nothing a second
            // time once the link is down.
            @Override
            public void onDisconnected(boolean failed) {
                linkDown();
            }

            @Override
            public void onLinkLost() {
                linkDown();
            }

            @Override
            public void onSwitchDone() {
                linkDown();
            }

            @Override
            public void onFirmware(String version) {
            }

            @Override
            public void onBattery(int level) {
                setProperty("battery", level);
                saveQuietly();
                if (listener != null) listener.onBatteryUpdated(level);
            }

            @Override
            public void onRssi(int value) {
                rssi = value;
                if (listener != null) listener.onRssiUpdated(value);
                // Only RemindMe warns of distance. The alert fires once and stays latched until
                // setSensitivityAlert(false).
                if (getFeature() == 0 && value < FAR_RSSI && !sensitivityAlert) {
                    sensitivityAlert = true;
                    alert(R.string.error_sensitivity_far);
                    if (listener != null) listener.onSensitivityFar();
                }
            }

            @Override
            public void onTiltAck(Boolean success) {
                // dontMoveAlert follows what the tag acknowledged, not what was asked.
                dontMoveAlert = success;
                if (listener != null) listener.onLockChanged(success);
            }

            @Override
            public void onTilt() {
                moved();
            }

            @Override
            public void onThreshold() {
                moved();
            }

            @Override
            public void onTiltEnd(Boolean hasTilts) {
                if (toggleListener != null) toggleListener.onToggle(hasTilts);
            }

            @Override
            public void onButtonPressed() {
                buttonPressed();
            }

            @Override
            public void onButtonType(int type) {
                buttonPressed();
            }

            @Override
            public void onTiltDone() {
            }

            @Override
            public void onParamsSaved() {
            }
        });
        device.connectGatt(FoboApplication.instance, false, gattCallback);
    }

    /**
     * Drops the session without an alert and opens a new one to the same device.
     */
    public void reconnect() {
        // Nothing to reconnect to before the first connect.
        if (device == null) return;
        // closeSilently clears connected and connectPending, so the connect below is not skipped
        // by its own guard.
        closeSilently();
        connect(device, address, chunked);
    }

    /**
     * Drops the listener of the screen that shows this tag.
     */
    public void release() {
        if (listener != null) listener.onReset();
        listener = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnectPending(boolean connectPending) {
        this.connectPending = connectPending;
    }

    /**
     * Bluetooth went off: the session is gone without a word from the tag, and no alert follows.
     */
    public void resetConnecting() {
        firstConnect = true;
        // Listeners hear onDisconnected if the link was up, but no alert is raised and no
        // disconnect timer starts.
        linkDown();
    }

    /**
     * Shutting down: the link is closed without an alert, and the tag document keeps its last
     * connection and safe zone state for the other devices.
     */
    public void disconnectSilently() {
        // Read before closeSilently clears it; the document is written only if the link was up, so
        // an earlier lastDisconnected is kept otherwise.
        boolean wasConnected = connected;
        closeSilently();
        if (wasConnected) saveConnection(false);
    }

    public boolean getFirstConnect() {
        return firstConnect;
    }

    /**
     * Leaving DontMoveMe: the tag's movement notification is switched off and onLockChanged(false)
     * follows when the tag confirms.
     */
    public void releaseLock() {
        if (gattCallback != null) gattCallback.updateTiltNotification(false, false);
    }

    public void startDisconnectTimer() {
        // Only one disconnect alert is ever pending; a restart pushes it back by the full delay.
        handler.removeCallbacks(disconnectAlert);
        handler.postDelayed(disconnectAlert, DISCONNECT_DELAY);
    }

    public void stopDisconnectTimer() {
        handler.removeCallbacks(disconnectAlert);
    }

    public boolean isAlertPending() {
        return alertPending;
    }

    public void setAlertPending(boolean alertPending) {
        this.alertPending = alertPending;
        // The change listener hears alert changes as well as document changes.
        if (changeListener != null) changeListener.onChange();
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    /**
     * Stops the phone ringing that the tag's button started and gives back the ring volume and
     * ringer mode it had.
     */
    public void stopFindMe() {
        ringing = false;
        RingtonePlayer.stopRingtone();
        FoboApplication app = FoboApplication.instance;
        // The volume and ringer mode are restored only if buttonPressed saved them. The flag is
        // cleared so the next ring saves them afresh.
        if (app.getIntPreference(getTagId() + "_ISRING", 0) != 0) {
            AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, app.getIntPreference(getTagId() + "_VOLUME", 2), 0);
            audioManager.setRingerMode(app.getIntPreference(getTagId() + "_RINGERMODE", AudioManager.RINGER_MODE_NORMAL));
            app.putIntPreference(getTagId() + "_ISRING", 0);
        }
    }

    /**
     * Ends the tag's FindMe beep.
     */
    public void stopBridgeFeature() {
        // connected is set only by linkUp, after gattCallback exists.
        if (connected) gattCallback.writeOff();
    }

    public void setMovementAlert(boolean movementAlert) {
        this.movementAlert = movementAlert;
    }

    /**
     * Whether DontMoveMe is locked on the tag.
     */
    public void setDontMoveAlert(boolean dontMoveAlert) {
        this.dontMoveAlert = dontMoveAlert;
    }

    public void setSensitivityAlert(boolean sensitivityAlert) {
        this.sensitivityAlert = sensitivityAlert;
    }

    public ArrayList<WatchedDocument> getShareSessions() {
        return shareSessions;
    }

    /**
     * Watches one share document ("SHARE::<airpair>::<email>"): a sharee holding the tag (status
     * 1) and a sharee losing it reach the listener.
     */
    public void registerShareSession(String shareId) {
        // A share id already watched is ignored, so repeated registration never adds a second
        // watcher.
        for (WatchedDocument session : shareSessions) {
            if (session.document.getId().equals(shareId)) return;
        }
        final WatchedDocument session = new WatchedDocument(shareId);
        session.setListener(new WatchedDocument.WatchedDocumentListener() {
            @Override
            public void onUpdated() {
                // Either a numeric 1 or the string "1" counts as holding the tag.
                boolean holds = "1".equals(String.valueOf(session.getProperty("status")));
                String name = (String) session.getProperty("name");
                if (holds) {
                    sharingSession = session;
                } else if (sharingSession == session) {
                    sharingSession = null;
                    // When neither the sharee nor this owner holds the link, the owner is alerted
                    // with the time the sharee last updated it.
                    if (!connected && session.getProperty("lastConnectionUpdated") != null) {
                        setAlertPending(true);
                        if (listener != null) listener.onAlertTime(session.intProperty("lastConnectionUpdated"));
                    }
                }
                if (listener != null) listener.onSharingChanged(holds, name);
            }

            @Override
            public void onDeleted() {
                shareSessions.remove(session);
            }
        });
        shareSessions.add(session);
    }

    /**
     * Deletes the share documents made for this tag's sharees.
     */
    public void deleteShareSessions() {
        for (WatchedDocument session : shareSessions) {
            session.deleteLeafRevisions();
        }
        shareSessions.clear();
    }

    /**
     * The screen that shows this tag now gets its connection as it is.
     */
    public void setListener(TagEventListener listener) {
        this.listener = listener;
        // A screen attached after linkUp missed onConnected, so it gets it here.
        if (listener != null && connected) listener.onConnected();
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void clearStatusListener() {
        statusListener = null;
    }

    public void setChangeListener(ChangeNotifier changeListener) {
        this.changeListener = changeListener;
    }

    public void clearChangeListener() {
        changeListener = null;
    }

    public void setToggleListener(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    private void linkUp() {
        connected = true;
        connectPending = false;
        firstConnect = false;
        // This cancels a pending disconnect alert when the link returns within the delay.
        stopDisconnectTimer();
        saveConnection(true);
        // previous -1: nothing to switch off, and the kept feature is written in full on every
        // connection.
        writeFeature(gattCallback, -1, getFeature());
        // Removing the poll first keeps a single poll chain per connection.
        handler.removeCallbacks(rssiPoll);
        handler.postDelayed(rssiPoll, RSSI_PERIOD);
        if (statusListener != null) statusListener.onConnected();
        if (listener != null) listener.onConnected();
    }

    private void linkDown() {
        boolean wasConnected = connected;
        connected = false;
        connectPending = false;
        handler.removeCallbacks(rssiPoll);
        // The poll is cleared even when the link is already down, but nothing is saved or reported
        // twice.
        if (!wasConnected) return;
        saveConnection(false);
        if (statusListener != null) statusListener.onDisconnected();
        if (listener != null) listener.onDisconnected();
    }

    private void closeSilently() {
        firstConnect = true;
        stopDisconnectTimer();
        handler.removeCallbacks(rssiPoll);
        connected = false;
        connectPending = false;
        if (gattCallback != null) gattCallback.disconnect(false, true);
    }

    /**
     * connectionStatus 1/0, connectedBy and the times are what ConnectionStatusResolver and the
     * sharees read; a disconnection also keeps where this phone was, for the map.
     */
    private void saveConnection(boolean up) {
        // Times are stored in seconds.
        long now = System.currentTimeMillis() / 1000;
        setProperty("connectionStatus", up ? 1 : 0);
        setProperty("lastConnectionUpdated", now);
        if (up) {
            // connectedBy is the email of the tag list's user, the phone holding the link.
            setProperty("connectedBy", tagList.getProperty("email"));
            setProperty("lastConnected", now);
        } else {
            setProperty("lastDisconnected", now);
            putLastPlace(this);
        }
        saveQuietly();
    }

    /**
     * Where this phone was when it lost the tag, for the map.
     */
    static void putLastPlace(CouchDocument document) {
        document.setProperty("lastLat", FoboApplication.instance.getGpsHelper().getLatitude());
        document.setProperty("lastLng", FoboApplication.instance.getGpsHelper().getLongitude());
        document.setProperty("lastAccuracy", FoboApplication.instance.getGpsHelper().getAccuracy());
    }

    private void moved() {
        // Only DontMoveMe reacts, and one alert is raised per movement until
        // setMovementAlert(false).
        if (getFeature() != 2 || movementAlert) return;
        movementAlert = true;
        alert(R.string.error_dont_move);
        if (listener != null) listener.onDontMoveStarted(System.currentTimeMillis());
    }

    /**
     * The tag's button ends FindMe (back to the function kept under "<airpair>_PRE_FUNCTION"),
     * runs the chosen button action in PromptMe, raises the SOS in SOS mode and otherwise rings
     * the phone.
     */
    private void buttonPressed() {
        FoboApplication app = FoboApplication.instance;
        int feature = getFeature();
        if (feature == 1) {
            // Any kept value other than "PromptMe" returns to RemindMe (0).
            String preFunction = app.getStringPreference(getTagId() + "_PRE_FUNCTION", "RemindMe");
            setFeature(preFunction.equals("PromptMe") ? 3 : 0);
            if (listener != null) listener.onPreFunctionChanged(preFunction);
        } else if (feature == 3) {
            app.getNotificationHelper().showButtonNotification(String.format(app.getString(R.string.tag_name), getProperty("name")), getTagId(), false, false, false);
        } else if (feature == 4 || feature == 5) {
            // A screen showing the tag handles the SOS itself; only without one is it started
            // here.
            if (listener != null) {
                listener.onRingingChanged(true);
            } else {
                app.getSosHelper().startSos(feature, getTagId());
            }
        } else if (!ringing) {
            ringing = true;
            // The user's volume and mode are saved only once, so a second ring never saves the
            // ringing state over them.
            if (app.getIntPreference(getTagId() + "_ISRING", 0) == 0) {
                AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                app.putIntPreference(getTagId() + "_VOLUME", audioManager.getStreamVolume(AudioManager.STREAM_RING));
                app.putIntPreference(getTagId() + "_RINGERMODE", audioManager.getRingerMode());
                app.putIntPreference(getTagId() + "_ISRING", 1);
                // Normal mode makes the ringtone audible when the phone is on silent or vibrate.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                RingtonePlayer.playRingtone(app);
            }
            app.getNotificationHelper().showButtonNotification(app.getString(R.string.fobo_button_find_phone_message_2), getTagId(), true, false, false);
            if (listener != null) listener.onRingingStarted(true);
        }
    }

    /**
     * Inside a safe zone (safezoneStatus 1) no notification is raised.
     */
    private void alert(int message) {
        // The alert is kept pending even inside a safe zone; only the notification is skipped.
        setAlertPending(true);
        if (safezoneStatus == 1) return;
        String name = (String) getProperty("name");
        FoboApplication.instance.getNotificationHelper().showAlertNotification(getTagId(),
                String.format(FoboApplication.instance.getString(message), name), getTagId(), name);
    }

}
