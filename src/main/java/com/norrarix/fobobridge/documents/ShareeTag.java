/*
 * Models one tag another user shared with this one. It combines the share document, the owner's
 * TagModel document and this phone's BLE session with the tag. Document change listeners remove
 * the share when it is deleted or the sharee leaves the tag's shareList, and they alert when the
 * owner loses the tag. GATT events from connect() drive the connected state, RSSI polling, battery
 * saves and movement and button handling. Connection changes are saved to the share document and
 * reported to the registered callbacks through reportStatus. Instances come only from obtainTag,
 * which keeps one per document id in the static list.
 */
package com.norrarix.fobobridge.documents;

import android.bluetooth.BluetoothDevice;

import com.couchbase.lite.Document;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.ble.AirpairGattCallback;
import com.norrarix.fobobridge.dialogs.RingtonePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A tag shared with this user: wraps the share document "SHARE::<airpair>::<email>" (type "share")
 * and holds this device's BLE session with the shared tag. The static list holds one instance per
 * share and is also the lock callers take while walking it.
 */
public class ShareeTag extends CouchDocument {

    public interface ShareeConnectionCallback {
        default void onConnected() {}
        default void onDisconnected() {}
        default void onReady(Boolean ready) {}
        default void onTimeout() {}
        default void onRssi(int rssi) {}
        default void onRssiUpdated(int rssi) {}
        default void onBattery(int battery) {}
        default void onBatteryUpdated(int battery) {}
        default void onFirmware(String firmwareVersion) {}
        default void onFeatureChanged(int feature) {}
        default void onPreFunctionChanged(String preFunction) {}
        default void onDontMoveStart(long date) {}
        default void onDontMoveDisconnect() {}
        default void onLockChanged(Boolean locked) {}
        default void onSafezoneChanged(int status) {}
        default void onLastSeen(int lastSeen) {}
        default void onRingChanged(Boolean ringing) {}
        default void onRingingChanged(Boolean ringing) {}
        default void onOwnerCall(Boolean calling) {}
        default void onSensitivityFar() {}
    }

    public interface ShareeStatusCallback {
        default void onOwnerConnected() {}
        default void onOthersConnected() {}
        default void onNoOneConnected() {}
        default void onShareeConnected() {}
        default void onConnectionChanged(boolean connected) {}
    }

    public interface IndicatorCallback {
        default void onActive() {}
        default void onInactive() {}
    }

    public interface StateListener {
        default void onStateChanged() {}
    }

    public interface ChangeCallback {
        default void onChanged(boolean success) {}
    }

    public interface ShareListCallback {
        default void onShareListChanged(ShareeTag sharee, Boolean added) {}
    }

    /**
     * getTags hands out this same list rather than a copy. obtainTag, removeTag, clearTags and
     * shareGone all change it under its own monitor.
     */
    private static final ArrayList<ShareeTag> tags = new ArrayList<>();
    /**
     * There is one listener for all shares. It is called outside the list lock when obtainTag
     * registers a share and when shareGone removes one.
     */
    private static ShareListCallback shareListCallback;

    private TagModel tag;
    private AirpairGattCallback gattCallback;
    private Timer rssiTimer;
    /**
     * farAlert and movementAlert latch, so each alert fires once until the matching setter clears
     * it. ownerHeld is the last ownerHolds() result, used to spot the owner losing the tag.
     */
    private boolean connected, connecting, alerting, ringing, movementAlert, farAlert, dontMoveActive, ownerHeld;
    private int rssi;
    /**
     * Compared in changed(), so onSafezoneChanged fires only when safezoneStatus differs from the
     * last value seen.
     */
    private Object lastSafezone;
    private ShareeConnectionCallback connectionCallback;
    private ShareeStatusCallback statusCallback;
    private IndicatorCallback indicator;
    private StateListener stateListener;
    private ChangeCallback changeCallback;

    private ShareeTag(String uuid) {
        super(uuid);
        // Seeded from the document so that the first changed() does not report the current status
        // as a change.
        lastSafezone = getProperty("safezoneStatus");
        // The owner's tag document tells who holds the tag and whether this user is still in its
        // shareList.
        tag = new TagModel(getAirpair(), FoboApplication.instance.getAuthHelper().getDatabase());
        // Seeded so that the listener alerts only on a true to false change seen after
        // construction, not on the state found at startup.
        ownerHeld = ownerHolds();
        tag.document.addChangeListener(new Document.ChangeListener() {
            @Override
            public void changed(Document.ChangeEvent event) {
                // A null shareList counts as still shared; only a list present without this sharee
                // removes the share.
                List shareList = (List) tag.getProperty("shareList");
                if (shareList != null && !shareList.contains(getProperty("sharee"))) {
                    shareGone();
                    return;
                }
                boolean ownerHolds = ownerHolds();
                // The owner lost the tag while this device does not hold it.
                if (ownerHeld && !ownerHolds && !connected) {
                    alert(R.string.owner_disconnected_dialog);
                    if (connectionCallback != null) {
                        // Last seen is the owner document's lastConnectionUpdated, or else now in
                        // seconds (milliseconds divided by 1000).
                        connectionCallback.onLastSeen(tag.getProperty("lastConnectionUpdated") != null
                                ? tag.intProperty("lastConnectionUpdated") : (int) (System.currentTimeMillis() / 1000));
                    }
                }
                // Updated after the check, so one loss of the owner raises one alert.
                ownerHeld = ownerHolds;
                reportStatus();
            }
        });
    }

    /**
     * Returns the registered share with this id, or registers it when its document is a share
     * that the tag's shareList still names. Null when there is no such share.
     */
    public static ShareeTag obtainTag(String id) {
        ShareeTag sharee;
        synchronized (tags) {
            for (ShareeTag item : tags) {
                // An instance already registered is returned without calling shareListCallback
                // again.
                if (item.document.getId().equals(id)) return item;
            }
            Document doc = FoboApplication.instance.getDatabaseHelper().getDocument(id);
            // Documents whose type is not "share" give null and are never registered.
            if (!"share".equals(doc.getProperty("type"))) return null;
            List shareList = (List) FoboApplication.instance.getDatabaseHelper().getDocument((String) doc.getProperty("airpair")).getProperty("shareList");
            // As in the tag listener, a missing shareList does not block registration.
            if (shareList != null && !shareList.contains(doc.getProperty("sharee"))) return null;
            sharee = new ShareeTag(id);
            // Checking and adding under one lock keeps two calls for the same id from registering
            // two instances.
            tags.add(sharee);
        }
        // Only newly registered shares reach the listener, and the call runs outside the lock.
        if (shareListCallback != null) shareListCallback.onShareListChanged(sharee, true);
        return sharee;
    }

    public static ArrayList<ShareeTag> getTags() {
        return tags;
    }

    public static void removeTag(ShareeTag sharee) {
        synchronized (tags) {
            // Unlike shareGone, this neither closes the BLE session nor calls shareListCallback.
            tags.remove(sharee);
        }
    }

    public static void clearTags() {
        synchronized (tags) {
            tags.clear();
        }
    }

    public static void setShareListCallback(ShareListCallback callback) {
        shareListCallback = callback;
    }

    public static void clearShareListCallback() {
        shareListCallback = null;
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        // A deleted share document gets the same teardown as a sharee dropped from the shareList.
        if (document.isDeleted()) {
            shareGone();
            return;
        }
        Object safezone = getProperty("safezoneStatus");
        if (safezone != null && !safezone.equals(lastSafezone) && connectionCallback != null) {
            connectionCallback.onSafezoneChanged((Integer) safezone);
        }
        lastSafezone = safezone;
        // The state listener hears of every change to the share document, not only safe zone
        // changes.
        if (stateListener != null) stateListener.onStateChanged();
    }

    public TagModel getTag() {
        return tag;
    }

    public String getAirpair() {
        return (String) getProperty("airpair");
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Called for every scan result of the shared tag; a session already pending or live is kept.
     */
    public void connect(BluetoothDevice device, String address, boolean chunk) {
        if (connected || connecting) return;
        // Set before the GATT connection starts, so scan results arriving while it is pending do
        // not open a second session.
        connecting = true;
        // Movements the tag logged after this phone last lost it count as DontMoveMe moves.
        int since = getProperty("lastDisconnected") != null ? intProperty("lastDisconnected") : (int) (System.currentTimeMillis() / 1000);
        gattCallback = new AirpairGattCallback(getAirpair(), address, TagModel.PASSWORD, chunk, since, new AirpairGattCallback.GattListener() {
            @Override
            public void onReady() {
                connecting = false;
                connected = true;
                // Saves status 1 to the share document before any callback runs, so observers
                // reading it see the session.
                saveConnection(true);
                rssiTimer = new Timer();
                // Reads RSSI every second, starting one second after ready. closeLink cancels the
                // timer on any disconnection.
                rssiTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        gattCallback.readRssi();
                    }
                }, 1000, 1000);
                // The previous feature is passed as -1; the stored feature is written whenever a
                // session becomes ready.
                TagModel.writeFeature(gattCallback, -1, getFeature());
                // In PromptMe (3), every completed connection raises the error_connect alert.
                if (getFeature() == 3) alert(R.string.error_connect);
                if (connectionCallback != null) {
                    connectionCallback.onConnected();
                    connectionCallback.onReady(true);
                }
                if (statusCallback != null) statusCallback.onConnectionChanged(true);
                reportStatus();
            }

            @Override
            public void onDisconnected(boolean failed) {
                // Disconnect, link loss and switch completion all end in linkDown with alerts.
                // Only a switch also reports onTimeout.
                linkDown(true);
            }

            @Override
            public void onLinkLost() {
                linkDown(true);
            }

            @Override
            public void onSwitchDone() {
                linkDown(true);
                if (connectionCallback != null) connectionCallback.onTimeout();
            }

            @Override
            public void onFirmware(String version) {
                if (connectionCallback != null) connectionCallback.onFirmware(version);
            }

            @Override
            public void onBattery(int level) {
                // The level is kept in the share document, so it is still known after the session
                // ends.
                setProperty("battery", level);
                saveQuietly();
                if (connectionCallback != null) {
                    connectionCallback.onBattery(level);
                    connectionCallback.onBatteryUpdated(level);
                }
            }

            @Override
            public void onRssi(int value) {
                rssi = value;
                if (connectionCallback != null) {
                    connectionCallback.onRssi(value);
                    connectionCallback.onRssiUpdated(value);
                }
                // Only in RemindMe (0) and only once, until setSensitivityAlert(false) re-arms it.
                if (getFeature() == 0 && value < TagModel.FAR_RSSI && !farAlert) {
                    farAlert = true;
                    alert(R.string.error_sensitivity_far);
                    if (connectionCallback != null) connectionCallback.onSensitivityFar();
                }
            }

            @Override
            public void onTiltAck(Boolean success) {
                // The tag's acknowledgement decides dontMoveActive, which linkDown reads to choose
                // the DontMoveMe disconnect alert.
                dontMoveActive = success;
                if (connectionCallback != null) connectionCallback.onLockChanged(success);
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
                if (changeCallback != null) changeCallback.onChanged(hasTilts);
            }

            @Override
            public void onButtonType(int type) {
                // The button type is ignored; every report is handled the same way by
                // buttonPressed.
                buttonPressed();
            }

            @Override
            public void onButtonPressed() {
            }

            @Override
            public void onTiltDone() {
            }

            @Override
            public void onParamsSaved() {
            }
        });
        // autoConnect is false, so the GATT connects directly to the device just scanned.
        device.connectGatt(FoboApplication.instance, false, gattCallback);
    }

    /**
     * Leaving DontMoveMe: the tag's movement notification is switched off and onLockChanged(false)
     * follows when the tag confirms.
     */
    public void releaseLock() {
        // With no session ever opened this does nothing, and onLockChanged never follows.
        if (gattCallback != null) gattCallback.updateTiltNotification(false, false);
    }

    /**
     * Bluetooth went off: the session is gone without a callback from the tag, so the
     * disconnection is recorded here.
     */
    public void resetConnecting() {
        // Alerts are off, but a live session is still saved as disconnected and reported to the
        // callbacks.
        linkDown(false);
    }

    public void disconnectSilently() {
        // Read before closeLink clears it. No alerts or callbacks follow; only the saved status
        // changes.
        boolean wasConnected = connected;
        closeLink();
        if (gattCallback != null) gattCallback.disconnect(false, true);
        if (wasConnected) saveConnection(false);
    }

    /**
     * 0 RemindMe, 1 FindMe (the tag beeps), 2 DontMoveMe (movement notification on), 3 PromptMe,
     * 4-5 SOS. Kept under "<airpair>_FEATURE" and written to the tag as an owned tag's is.
     */
    public int getFeature() {
        // An unset preference gives 0, RemindMe.
        return FoboApplication.instance.getIntPreference(getAirpair() + "_FEATURE", 0);
    }

    public void setFeature(int feature) {
        int previous = getFeature();
        FoboApplication.instance.putIntPreference(getAirpair() + "_FEATURE", feature);
        // Without a session only the preference changes; onReady writes it to the tag on the next
        // connection.
        if (connected) TagModel.writeFeature(gattCallback, previous, feature);
        if (connectionCallback != null) connectionCallback.onFeatureChanged(feature);
    }

    public void stopAlert() {
        if (gattCallback != null) gattCallback.writeOff();
    }

    public boolean isOwnerAlerting() {
        return alerting;
    }

    public void setAlerting(boolean alerting) {
        if (this.alerting != alerting) {
            this.alerting = alerting;
            // The listener runs only on a real change, so repeated alerts do not flood it.
            if (stateListener != null) stateListener.onStateChanged();
        }
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public void stopRinging() {
        ringing = false;
        RingtonePlayer.stopRingtone();
    }

    public void setMovementAlert(boolean movementAlert) {
        this.movementAlert = movementAlert;
    }

    /**
     * Re-arms the far-away alert once it has been shown.
     */
    public void setSensitivityAlert(boolean sensitivityAlert) {
        farAlert = sensitivityAlert;
    }

    public void setDontMoveActive(boolean active) {
        dontMoveActive = active;
    }

    public void registerConnectionCallback(ShareeConnectionCallback callback) {
        connectionCallback = callback;
    }

    public void unregisterConnectionCallback() {
        connectionCallback = null;
    }

    public void registerStatusCallback(ShareeStatusCallback callback) {
        statusCallback = callback;
        // A new status callback hears the current holder at once rather than waiting for the next
        // change.
        reportStatus();
    }

    public void unregisterStatusCallback() {
        statusCallback = null;
    }

    public void setIndicator(IndicatorCallback callback) {
        indicator = callback;
    }

    public void clearIndicator() {
        indicator = null;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void clearStateListener() {
        stateListener = null;
    }

    /**
     * The movement history is read from the tag when it is connected; otherwise the callback
     * hears at once that there is nothing to read.
     */
    public void setChangeCallback(ChangeCallback callback) {
        changeCallback = callback;
        if (connected) {
            // The results arrive later through onTiltEnd as onChanged(hasTilts).
            gattCallback.startTilt();
        } else {
            callback.onChanged(false);
        }
    }

    /**
     * Tells who holds the tag, as ConnectionStatusResolver reads the tag and share documents, to
     * the status callback, the indicator and the state listener.
     */
    private void reportStatus() {
        // This phone's own session outranks the documents. ShareeHelper decides otherwise, and any
        // status other than sharee, owner or other counts as no one.
        String status = connected ? "sharee" : FoboApplication.instance.getShareeHelper().getTagStatus(this, tag);
        if (statusCallback != null) {
            if (status.equals("sharee")) {
                statusCallback.onShareeConnected();
            } else if (status.equals("owner")) {
                statusCallback.onOwnerConnected();
            } else if (status.equals("other")) {
                statusCallback.onOthersConnected();
            } else {
                statusCallback.onNoOneConnected();
            }
        }
        if (indicator != null) {
            if (status.equals("sharee") || status.equals("owner") || status.equals("other")) {
                indicator.onActive();
            } else {
                indicator.onInactive();
            }
        }
        if (stateListener != null) stateListener.onStateChanged();
    }

    private boolean ownerHolds() {
        // String.valueOf lets an Integer, a Long or the string "1" all match. The share's owner
        // must also be the tag's connectedBy.
        return "1".equals(String.valueOf(tag.getProperty("connectionStatus")))
                && getProperty("owner") != null && getProperty("owner").equals(tag.getProperty("connectedBy"));
    }

    private void linkDown(boolean withAlerts) {
        boolean wasConnected = connected;
        closeLink();
        // Without a live session nothing is saved or reported, so duplicate disconnect events
        // count once. A failed attempt still has connecting cleared by closeLink.
        if (!wasConnected) return;
        saveConnection(false);
        if (withAlerts) {
            // An active DontMoveMe outranks the feature alert. Otherwise only RemindMe (0) and
            // PromptMe (3) alert on disconnection.
            if (dontMoveActive) {
                movementAlert = true;
                alert(R.string.error_dont_move_disconnect);
                if (connectionCallback != null) connectionCallback.onDontMoveDisconnect();
            } else if (getFeature() == 0 || getFeature() == 3) {
                alert(R.string.error_disconnect);
            }
        }
        if (connectionCallback != null) connectionCallback.onDisconnected();
        if (statusCallback != null) statusCallback.onConnectionChanged(false);
        reportStatus();
    }

    private void closeLink() {
        if (rssiTimer != null) {
            rssiTimer.cancel();
            rssiTimer = null;
        }
        connecting = false;
        connected = false;
    }

    private void moved() {
        // Only in DontMoveMe (2), and once until setMovementAlert(false) re-arms it. Tilt and
        // threshold events both end here.
        if (getFeature() != 2 || movementAlert) return;
        movementAlert = true;
        alert(R.string.error_dont_move);
        if (connectionCallback != null) connectionCallback.onDontMoveStart(System.currentTimeMillis());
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
            String preFunction = app.getStringPreference(getAirpair() + "_PRE_FUNCTION", "RemindMe");
            // Example: a stored "PromptMe" returns the tag to 3, and any other value, including
            // the default "RemindMe", to 0.
            setFeature(preFunction.equals("PromptMe") ? 3 : 0);
            if (connectionCallback != null) connectionCallback.onPreFunctionChanged(preFunction);
        } else if (feature == 3) {
            app.getNotificationHelper().showButtonNotification(String.format(app.getString(R.string.tag_name), tag.getProperty("name")), getAirpair(), false, false, true);
        } else if (feature == 4 || feature == 5) {
            // With a screen listening, that screen handles the SOS; otherwise the SOS starts
            // directly.
            if (connectionCallback != null) {
                connectionCallback.onRingingChanged(true);
            } else {
                app.getSosHelper().startSos(feature, getAirpair());
            }
        } else if (!ringing) {
            ringing = true;
            if (!RingtonePlayer.isRingtonePlaying()) RingtonePlayer.playRingtone(app);
            app.getNotificationHelper().showButtonNotification(app.getString(R.string.fobo_button_find_phone_message_2), getAirpair(), true, false, true);
            if (connectionCallback != null) connectionCallback.onRingChanged(true);
        }
    }

    /**
     * Inside a safe zone (safezoneStatus 1) no notification is raised.
     */
    private void alert(int message) {
        // The alerting state is set even inside a safe zone, where only the notification is
        // skipped.
        setAlerting(true);
        if (Integer.valueOf(1).equals(getProperty("safezoneStatus"))) return;
        String name = (String) tag.getProperty("name");
        FoboApplication.instance.getNotificationHelper().showAlertNotification(getAirpair(),
                String.format(FoboApplication.instance.getString(message), name), getAirpair(), name);
    }

    private void shareGone() {
        synchronized (tags) {
            // Checking and removing under the lock ensures that two listeners firing together tear
            // the share down only once.
            if (!tags.contains(this)) return;
            tags.remove(this);
        }
        // The link is closed without saveConnection, so the share document keeps its last status.
        closeLink();
        if (gattCallback != null) gattCallback.disconnect(false, true);
        if (shareListCallback != null) shareListCallback.onShareListChanged(this, false);
    }

    /**
     * Status 1/0 and lastConnectionUpdated are what the owner's side and ConnectionStatusResolver
     * read; a disconnection also keeps where this phone was.
     */
    private void saveConnection(boolean up) {
        // Times are seconds since the epoch, matching the fallbacks in connect() and the tag
        // listener.
        long now = System.currentTimeMillis() / 1000;
        setProperty("status", up ? 1 : 0);
        setProperty("lastConnectionUpdated", now);
        if (up) {
            setProperty("lastConnected", now);
        } else {
            setProperty("lastDisconnected", now);
            // Disconnections also record this phone's last place through TagModel.
            TagModel.putLastPlace(this);
        }
        saveQuietly();
    }
}
