/*
 * Manages one BLE tag connection by reacting to GATT callbacks and chaining several multi-step
 * exchanges. The exchanges are: reconnect retries on status 133, a readiness notification that
 * sets up further notifications or a battery read, a connection-parameter negotiation, and
 * tilt-history paging. Most exchanges start in a public method that issues a read, write or
 * descriptor write. The matching onCharacteristicWrite, onCharacteristicRead or onDescriptorWrite
 * callback then picks the next request from the characteristic UUID, the value written,
 * pendingCommand and the chunked, listening, firstMove and connected flags. Results leave through
 * GattListener. The candidate parameter list and its index are static, so every instance shares
 * one rotation guarded by paramLock.
 */
package com.norrarix.fobobridge.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.os.SystemClock;
import android.util.Log;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.dialogs.AesCipher;
import com.norrarix.fobobridge.dialogs.DataLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;

/**
 * GATT callback for airpair devices that handles GATT events and writes characteristics.
 */
public class AirpairGattCallback extends BaseGattCallback {

    /**
     * Receives the results of the exchanges below. onDisconnected gets the failed flag recorded by
     * disconnect(). onTiltEnd(true) means at least one sample was read or a chunked page ended on
     * a terminator, and false means there was nothing to read.
     */
    public interface GattListener {
        void onReady();
        void onDisconnected(boolean failed);
        void onFirmware(String version);
        void onTilt();
        void onTiltAck(Boolean success);
        void onTiltEnd(Boolean hasTilts);
        void onLinkLost();
        void onButtonPressed();
        void onBattery(int level);
        void onRssi(int rssi);
        void onSwitchDone();
        void onThreshold();
        void onTiltDone();
        void onParamsSaved();
        void onButtonType(int type);
    }
    /**
     * Static list of twelve candidate bytes filled once by the static block.
     * writeNextConnectionParam reads it round-robin under paramLock.
     */
    private static ArrayList<Byte> connectionParams = new ArrayList<>();
    /**
     * Marks which request the next PAIRING_ALT2_UUID read answers. It is set by write-completion
     * branches just before their delayed read. When it matches neither expected command,
     * onCharacteristicRead decodes the read as a battery value.
     */
    private byte[] pendingCommand;
    /**
     * Payload of the current parameter write. onCharacteristicWrite recognises that write's
     * completion by comparing the written value with this array.
     */
    private byte[] paramBuffer = {};
    /**
     * Static position in connectionParams, shared by all instances, so a new connection continues
     * the rotation where the last one stopped.
     */
    private static int paramIndex = 0;
    /**
     * tiltCount counts non-chunked samples since the last counter read. lastTiltValue holds the
     * chunked counter used to age samples. previousTilt is the bound that counter must exceed.
     * paramRetries counts result bytes equal to 0.
     */
    private int tiltCount = 0, lastTiltValue = 0, previousTilt = 0,paramRetries = 0;
    /**
     * failed and suppressCallback are recorded by disconnect() and used when the disconnected
     * state arrives. thresholdReached latches so onThreshold fires at most once per instance.
     * connected gates onTiltDone, the firmware read after a button-lock write, and the non-chunked
     * threshold.
     */
    private boolean failed, suppressCallback, thresholdReached = false, connected = true;
    private Byte currentParam;
    private Timer timer;
    /**
     * Static lock, so index updates from different instances do not interleave.
     */
    private static Object paramLock = new Object();
    /**
     * Threshold in seconds that tilt-sample ages are compared against in handleTiltSample.
     */
    private int timeoutSeconds;
    private GattListener listener;
    /**
     * Used on disconnect to tell whether the adapter is still on before starting the tag's
     * disconnect timer.
     */
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * True between enableTiltNotify and stopTiltNotify. It makes an E-characteristic write turn
     * tilt notifications off, and makes the later descriptor acknowledgement send the encrypted
     * status write instead of onTiltAck(false).
     */
    private  boolean listening = false;
    /**
     * Selects between two device behaviours: the standard battery service versus a vendor command,
     * and counter-based versus raw-delta tilt decoding.
     */
    private boolean chunked;
    /**
     * Counts status-133 events. Only the constructor resets it, so the limit of three retries
     * applies over this callback's lifetime.
     */
    private int reconnectAttempts;
    private boolean firstMove = false;
    /**
     * When set, a successful connect clears its connecting flag instead of searching the shared
     * tag list.
     */
    private ShareeTag pendingShare;
    private String address;
    /**
     * Last requested tilt-notification state, letting updateTiltNotification skip a descriptor
     * write that would not change anything.
     */
    private boolean notifyEnabled;



    static {
        // The insertion order here is the order in which writeNextConnectionParam offers the
        // candidates.
        connectionParams.add((byte) 0x29);
        connectionParams.add((byte) 0x2B);
        connectionParams.add((byte) 0x2D);
        connectionParams.add((byte) 0x2F);
        connectionParams.add((byte) 0x31);
        connectionParams.add((byte) 0x33);
        connectionParams.add((byte) 0x35);
        connectionParams.add((byte) 0x37);
        connectionParams.add((byte) 0x39);
        connectionParams.add((byte) 0x3B);
        connectionParams.add((byte) 0x3D);
        connectionParams.add((byte) 0x3F);
    }

    /**
     * Stores settings only. timeout becomes timeoutSeconds for tilt thresholds and chunk selects
     * the decoding path. Public methods check gatt for null because no GATT handle is available
     * until a connection exists.
     */
    public AirpairGattCallback(String tagId, String address, String sKey, Boolean chunk, int timeout, GattListener listener) {
        super(tagId, sKey);
        this.address = address;
        failed = false;
        suppressCallback = false;
        notifyEnabled = false;
        listening = false;
        chunked = chunk;
        reconnectAttempts = 0;
        tiltCount = 0;
        thresholdReached = false;
        timeoutSeconds = timeout;
        connected = true;
        this.listener = listener;
        timer = new Timer();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        logEvent("onConnectionStateChange( " + status + " " + newState + " )");
        // When a stored tag record exists for this address, connecting stops its disconnect timer.
        // Disconnecting starts the timer unless it is the record's first connection, the adapter
        // is off, or status is 0x13.
        if (FoboApplication.instance.getAuthHelper().getDatabase().getTag(address,false) != null) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                FoboApplication.instance.getAuthHelper().getDatabase().getTag(address, false).stopDisconnectTimer();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!FoboApplication.instance.getAuthHelper().getDatabase().getTag(address, false).getFirstConnect()) {
                    //If disconnect trigered by bluetooth off, don't start timer.
                    if (adapter.isEnabled() && status != 0x13) {
                        Log.i("Gatt", "startDCTimer");
                        FoboApplication.instance.getAuthHelper().getDatabase().getTag(address, false).startDisconnectTimer();
                    }
                }
            }
        }
        // Status 133 is retried up to three times, with a 600 ms sleep on the callback thread
        // before each reconnect. For example, the fourth 133 reports onLinkLost and closes the
        // handle. The return skips super, so the base class never sees these events.
        if(status == 133){
            reconnectAttempts++;
            if(reconnectAttempts <=3){
                SystemClock.sleep(600);
                gatt.connect();
            }else{
                listener.onLinkLost();
                gatt.close();
                this.gatt = null;
            }
            return;
        }else if(status == 8){
            // Connection timeout
            this.handler.removeCallbacks(timeoutTask);
            // Status 8 reports onSwitchDone rather than onDisconnected, closes the handle and,
            // like the 133 branch, returns before super.
            listener.onSwitchDone();
            gatt.close();
            this.gatt = null;
            return;
        }else {

            // Any state other than connected is treated as a disconnect. The listener is told
            // unless disconnect(…, true) asked for silence, and it receives the failed flag from
            // the last disconnect() call; then the handle is closed and dropped.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!suppressCallback)
                    listener.onDisconnected(failed);
                gatt.close();
                this.gatt = null;
            } else if (newState != BluetoothProfile.STATE_CONNECTED) {
                if (!suppressCallback)
                    listener.onDisconnected(failed);
                gatt.close();
                this.gatt = null;
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {

                // On connect, clears the pending or connecting flag on whichever record is
                // involved: the owner's tag when its address without colons is in the database,
                // otherwise pendingShare or matching shared tags.
                if (FoboApplication.instance.getAuthHelper().getDatabase().hasBda(FoboApplication.instance.getBluetoothHelper().stripColons(address))) {
                    TagModel tag = FoboApplication.instance.getAuthHelper().getDatabase().getTag(address,false);
                    if (tag != null && tag.getProperty("airpair") != null) {
                        tag.setConnectPending(false);
                    }
                } else {
                    if (pendingShare != null) {
                        pendingShare.setConnecting(false);
                    } else {
                        String currentUser = FoboApplication.instance.getAuthHelper().getEmail();
                        // Locks the shared tag list while iterating it, so other threads cannot
                        // change it mid-loop.
                        synchronized (ShareeTag.getTags()) {
                            ArrayList<ShareeTag> tags = ShareeTag.getTags();
                            for (int i = 0; i < tags.size(); i++) {
                                if (tags.get(i) != null && tags.get(i).getProperty("") != null) {
                                    if (tags.get(i).getProperty("").toString().equals(address)) {
                                        // The shared entry is found by a key built from the tag's
                                        // airpair property and the signed-in user's email.
                                        ShareeTag shareeTag = ShareeTag.obtainTag("SHARE::" + (String) tags.get(i).getProperty("airpair") + "::" + currentUser);
                                        if (shareeTag != null) {
                                            shareeTag.setConnecting(false);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        // Reached for every status except 133 and 8, which return early.
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        logEvent("onServiceDiscovered( "+status+" )");
        super.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // The first unsigned byte of the notification selects the action. 0x10 means the device is
        // ready, 0x0B is a button press that ends the connection, 0x0C is ignored, and anything
        // else goes to the base class.
        if (characteristic.getUuid().equals(NOTIFY_UUID)) {
            Integer val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            logEvent("onAirpairCharacteristicChanged( " + val + " )");
            switch (val) {
                case 0x0010:
                    // Cancels the pending connection timeout. In non-chunked mode it enables
                    // OTA-characteristic notifications, whose descriptor acknowledgement then
                    // reads the battery; a missing OTA service disconnects with failed set. In
                    // chunked mode it reads the battery directly. onReady fires in both cases.
                    this.handler.removeCallbacks(timeoutTask);
                    if(!chunked) {
                        if (gatt.getService(OTA_SERVICE_UUID) != null)
                            enableNotification(gatt, gatt.getService(OTA_SERVICE_UUID).getCharacteristic(OTA_UUID), true);
                        else {
                            disconnect(true, false);
                        }
                        listener.onReady();
                    }else{
                        readBattery();
                        listener.onReady();
                    }
                    break;
                case 0x000B:
                    listener.onButtonPressed();
                    disconnect(false,false);
                    break;
                case 0x000C:
                    break;
                default:
                    super.onCharacteristicChanged(gatt, characteristic);
                    break;
            }
        } else if (characteristic.getUuid().equals(VENDOR_CHAR_B_UUID)) {
            // Tilt notifications only trigger onTilt; the payload is logged but not parsed.
            Log.d("Tilt", "onChange: " + bluetoothHelper.toHex(characteristic.getValue()));
            listener.onTilt();
        }else if(characteristic.getUuid().equals(OTA_UUID)){

            // Byte 1 of the OTA notification is passed on as the button type, and byte 0 is only
            // logged.
            int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);

            Log.e("Button pressed",characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0)+", type: "+type);
            listener.onButtonType(type);
        }else
            super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        Log.i("FBBLE", "OnWrite " + characteristic.getUuid().toString() + " " + FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue()));


        // Successful writes are dispatched by UUID and written value. The branches are tested in
        // order and only the first match runs.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("Bluetooth Write", "WriteCharacteristic -> " + characteristic.getUuid() + " -> " + characteristic.getValue());
            // Completion of the link-loss alert write reports onTiltDone only when setLinkLostTone
            // was given isConnected true.
            if(characteristic.getUuid().equals(ALERT_LEVEL_ALT_UUID) && characteristic.getService().getUuid().equals(LINK_LOSS_SERVICE_UUID)){
                    if(connected)
                        listener.onTiltDone();
            }else if (characteristic.getUuid().equals(PAIRING_ALT_UUID)
                    && (Arrays.equals(characteristic.getValue(), new byte[] {})
                    || Arrays.equals(characteristic.getValue(), new byte[] {}))) {
                // Button-lock acknowledgement. When connected, it reads the firmware revision,
                // which in non-chunked mode goes on to schedule the parameter negotiation.
                Log.e("ButtonLock","Done");
                if(connected)
                    readDeviceInfo();
            } else if(characteristic.getUuid().equals(PAIRING_ALT_UUID) && Arrays.equals(characteristic.getValue(), new byte[] {})) {
                // pendingCommand is set before the delayed read so onCharacteristicRead can tell
                // which response the PAIRING_ALT2 read carries. The delay is 100 ms.
                pendingCommand = new byte[] {0x31, 0x16};
                readCharacteristicDelayed(gatt, gatt.getService(VENDOR_SERVICE_D_UUID).getCharacteristic(PAIRING_ALT2_UUID), 100);
                return;
            } else if(characteristic.getUuid().equals(PAIRING_ALT_UUID) && Arrays.equals(characteristic.getValue(), new byte[] {})) {
                pendingCommand = new byte[] {0x27, 0x16};
                readCharacteristicDelayed(gatt, gatt.getService(VENDOR_SERVICE_D_UUID).getCharacteristic(PAIRING_ALT2_UUID), 100);
                return;
            } else if(characteristic.getUuid().equals(PAIRING_ALT_UUID) && Arrays.equals(characteristic.getValue(), new byte[] {})) {
                // After a save acknowledgement, waits 3000 ms and then sends the read-back
                // command.
                Log.i("FBBLE", "Connection parameter saved.");
                DataLogger.appendLog(((System.currentTimeMillis() / 1000L) + "," + "Connection parameter saved."), tagId+"ConnectionParameter");
                writeCharacteristicDelayed(gatt, gatt.getService(VENDOR_SERVICE_C_UUID).getCharacteristic(PAIRING_ALT_UUID), new byte[]{}, 3000);
            } else if(characteristic.getUuid().equals(PAIRING_ALT_UUID) && Arrays.equals(characteristic.getValue(), new byte[] {})) {
                // The result read is delayed 2000 ms. Its byte 9 decides between success, retry
                // and giving up.
                Log.i("FBBLE", "Connection parameter read command sent.");
                DataLogger.appendLog(((System.currentTimeMillis() / 1000L) + "," + "Connection parameter read command sent."), tagId+"ConnectionParameter");
                pendingCommand = new byte[] {0x7A, 0x16};
                readCharacteristicDelayed(gatt, gatt.getService(VENDOR_SERVICE_D_UUID).getCharacteristic(PAIRING_ALT2_UUID), 2000);
            } else if(characteristic.getUuid().equals(VENDOR_CHAR_E_UUID) && listening){
                // While listening, the E write is followed by switching tilt notifications off.
                // The descriptor acknowledgement then sends the encrypted status write.
                enableNotification(gatt,gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_B_UUID),false);
            } else if(characteristic.getUuid().equals(PAIRING_ALT2_UUID) && Arrays.equals(characteristic.getValue(), paramBuffer)) {
                Log.i("FBBLE", "Connection parameter wrote.");
                DataLogger.appendLog(((System.currentTimeMillis() / 1000L) + "," + "Connection parameter wrote."), tagId+"ConnectionParameter");
                writeCharacteristicDelayed(gatt, gatt.getService(VENDOR_SERVICE_C_UUID).getCharacteristic(PAIRING_ALT_UUID), new byte[]{}, 500);
            } else if(characteristic.getUuid().equals(VENDOR_CHAR_E_UUID) && FoboApplication.instance.getIntPreference(tagId+"_FEATURE",1)==2){
                if(!chunked)
                    writeCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_C_UUID), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (new Date().getTime() / 1000)).array());
            } else if(characteristic.getUuid().equals(VENDOR_CHAR_C_UUID)){
                readCharacteristic(gatt,gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_C_UUID));
            }
        } else {
            Log.i("FBBLE", "Write failed.");

        }

        // The base class sees every write completion, including failed ones, after the dispatch
        // above.
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i("FBBLE", "OnRead " + characteristic.getUuid().toString() + " " + FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue()));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("Bluetooth Read", "readCharacteristic -> " + characteristic.getUuid() + " -> " + characteristic.getValue());
            // The meaning of a PAIRING_ALT2 read depends on pendingCommand: a parameter result, a
            // reset-cause read, or otherwise a battery value.
            if (characteristic.getUuid().equals(PAIRING_ALT2_UUID)) {
                if (pendingCommand != null && Arrays.equals(pendingCommand,new byte[] {})) {
                    String value = FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue());
                    logEvent("onConnectionParameterCharacteristicRead( " + status + " " + value + " )");
                    Log.i("FBBLE", "Connection parameter read. " + value);
                    DataLogger.appendLog(((System.currentTimeMillis() / 1000L) + "," + "Connection parameter read. " + FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue())), tagId+"ConnectionParameter");
                    // Byte 9 of the result needs at least ten bytes. A value of 1 resets the
                    // retries and reports onParamsSaved. A value of 0 counts a retry and writes
                    // the command again. Any other value disconnects with failed set.
                    if (characteristic.getValue()[9] == 1) {
                        paramRetries = 0;
                        Log.i("FBBLE", "Connection parameter success.");
                        DataLogger.appendLog(((System.currentTimeMillis() / 1000L) + "," + "Connection parameter success."), tagId+"ConnectionParameter");
                        listener.onParamsSaved();
                    }else if (characteristic.getValue()[9] == 0) {
                        paramRetries++;
                        Log.i("FBBLE", "Connection parameter retry " + paramRetries);
                        DataLogger.appendLog(((System.currentTimeMillis() / 1000L) + "," + "Connection parameter retry "+paramRetries), tagId+"ConnectionParameter");
                        writeCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_C_UUID).getCharacteristic(PAIRING_ALT_UUID), new byte[]{});
                    } else {
                        Log.i("FBBLE", "Mobile does not accept our params! Why!");
                        DataLogger.appendLog(((System.currentTimeMillis() / 1000L) + "," + "Mobile does not accept params!!"), tagId+"ConnectionParameter");
                        disconnect(true,false);
                    }
                } else if (pendingCommand != null && Arrays.equals(pendingCommand,new byte[] {})) {
                    String value = FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue());
                    logEvent("onResetCauseRead( " + status + " " + value + " )");
                    // After the reset cause is logged, the next candidate from the shared rotation
                    // is written.
                    this.writeNextConnectionParam();
                } else {

                    // Battery value as an unsigned little-endian 16-bit number; for example, bytes
                    // 10 0E give 16 + 14 × 256 = 3600. Values up to 1500 trigger another
                    // readBattery instead of being reported.
                    int level = ((characteristic.getValue()[0] & 0xFF)) + (characteristic.getValue()[1] & 0xFF) * 256;
                    Log.i("Battery", FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue())+"->"+level);
                    if(level<=1500)
                        readBattery();
                    else {
                        logEvent("onBatteryCharacteristicRead( " + status + " " + level + " )");
                        listener.onBattery(level);
                    }
                }
            } else if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
                Log.i("Battery", FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue()));
                // The standard battery level is one unsigned byte at offset 0.
                listener.onBattery(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            } else if (characteristic.getUuid().equals(FIRMWARE_REVISION_UUID)) {
                String value = characteristic.getStringValue(0).trim();
                logEvent("onFirmwareCharacteristicRead( "+status+" "+value+" )");
                // The trimmed firmware string is reported first. In non-chunked mode, parameter
                // negotiation is then scheduled 100 ms later.
                listener.onFirmware(value);
                if(!chunked)
                    scheduleParamRead();
            }else if(characteristic.getUuid().equals(VENDOR_CHAR_C_UUID)){
                if(chunked){
                    // The chunked counter is a signed 32-bit value at offset 0. Only a value above
                    // previousTilt, which stays 0 in this code, is kept as lastTiltValue and
                    // starts paging the D characteristic. Otherwise onTiltEnd(false) reports that
                    // there is nothing to read.
                    int tilt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32,0);

                    Log.e("TILT TIMES",""+tilt);
                    if(tilt > previousTilt) {
                        lastTiltValue = tilt;
                        readCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_D_UUID));
                    }else{
                        if (listener != null) {
                            listener.onTiltEnd(false);
                        }
                        return;
                    }

                }else {
                    // In non-chunked mode the C read resets the sample count. Paging starts only
                    // when firstMove was set by startTilt or updateTiltNotification.
                    tiltCount=0;
                    Log.d("TILT_FIRST_MOVE", firstMove+"->"+FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue()));
                    if (firstMove) {
                        readCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_D_UUID));
                    }
                }
            }else if(characteristic.getUuid().equals(VENDOR_CHAR_D_UUID)){
                Log.d("TILT LAST_MOVE",FoboApplication.instance.getBluetoothHelper().toHex(characteristic.getValue()));
                // Each D read is one page of up to four 5-byte tilt records.
                readTiltSamples(characteristic.getValue());

            }
        }

        super.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Splits a page into 5-byte records at offsets 0, 5, 10 and 15, passes each one to
     * handleTiltSample, then requests the next page. Paging ends only when a terminator record
     * returns early. For chunked pages the terminator is a first-four-byte value of 0 or less. For
     * non-chunked pages it is a record equal to the end marker, which reports onTiltEnd(tiltCount
     * > 0).
     */
    public void readTiltSamples(byte[] tiltArray){
        byte[] tiltSample = new byte[5];
        for (int i=0;i<4;i++) {
            // Stops when no record starts at this offset. For example, a 10-byte page yields
            // records at 0 and 5, then breaks at i = 2 because 10 < 11.
            if (tiltArray.length < (5 * i + 1)) {
                Log.e("TILT", "Break readIndex" + tiltArray.length +""+(5 * i) + "1");
                break;
            }
            System.arraycopy(tiltArray, 5 * i, tiltSample, 0, 5);
            if(chunked){
                // Reads bytes 0–3 as little-endian; for example, 05 00 00 00 gives 5 and keeps
                // going, while 00 00 00 00 ends the history.
                int value = toLittleEndianInt(tiltSample);
                Log.e("TILT", "Current chunckedVal" + value);
                if(value<=0) {
                    Log.e("TILT", "Break chunckedVal" + value);
                    if (listener != null) {
                        listener.onTiltEnd(true);
                    }
                    return;
                }
            }else{
                if (Arrays.equals(tiltSample, new byte[] {})) {
                    if (listener != null) {
                        if(tiltCount>0){
                            listener.onTiltEnd(true);
                        }else {
                            listener.onTiltEnd(false);
                        }
                    }
                    return;
                }
            }
            handleTiltSample(lastTiltValue,tiltSample);

        }
        // Reached after four records or a short page, so another D read is requested.
        readCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_D_UUID));
    }

    /**
     * Decodes the first four bytes of arr as a signed little-endian int. ByteBuffer throws
     * BufferUnderflowException when fewer than four bytes are present.
     */
    public int toLittleEndianInt(byte[] arr) {
        ByteBuffer bb = ByteBuffer.wrap(arr);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }
    /**
     * A record is one axis byte followed by a four-byte little-endian delta. For example, 03 3C 00
     * 00 00 gives axis 3 and delta 60. Records whose axis byte is 0 are skipped in both modes.
     */
    public void handleTiltSample(int tilt, byte[] tiltSample){
        if (chunked){
            // The chunked axis byte is left signed, so 0x80 becomes -128 here; only 0 is treated
            // as "no movement".
            int xyz = tiltSample[0];
            int delta = (tiltSample[1] & 0xFF) + 256 * (tiltSample[2] & 0xFF) + 256 * 256 * (tiltSample[3] & 0xFF) + 256 * 256 * 256 * (tiltSample[4] & 0xFF);

            ContentValues values = new ContentValues();

            if(xyz!=0){
                long unix_seconds = System.currentTimeMillis()/1000L;

                // The chunked sample time is now minus (counter − delta). With counter 100 and
                // delta 40, it is logged as now − 60 seconds.
                DataLogger.appendTilt((unix_seconds-(tilt-delta))+" , "+xyz, tagId);

                if(!thresholdReached && (System.currentTimeMillis()/1000L - (tilt-delta) > timeoutSeconds)) {
                    thresholdReached = true;
                    if (listener != null) {
                        listener.onThreshold();
                    }
                }
            }
        }else {
            // Non-chunked records are counted so readTiltSamples can tell an empty history from a
            // finished one.
            tiltCount++;
            int xyz = tiltSample[0] & 0xFF;
            int delta = (tiltSample[1] & 0xFF) + 256 * (tiltSample[2] & 0xFF) + 256 * 256 * (tiltSample[3] & 0xFF) + 256 * 256 * 256 * (tiltSample[4] & 0xFF);
            Log.e("tilt Count", tiltCount+") "+xyz + "->" + delta + ""+timeoutSeconds+"IsConnect?"+connected);
            if(xyz!=0){
                DataLogger.appendTilt(delta + " , " + xyz, tagId);

                // With timeoutSeconds 30, a delta of 45 fires onThreshold once. This needs
                // firstMove and connected to be true, and the thresholdReached latch blocks any
                // repeat.
                if(!thresholdReached && delta > timeoutSeconds && firstMove && connected) {
                    thresholdReached = true;
                    if (listener != null) {
                        listener.onThreshold();
                    }
                    firstMove = true;
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // An acknowledgement that disables NOTIFY is consumed here and returns without calling
            // super.
            if (descriptor.getCharacteristic().getUuid().equals(NOTIFY_UUID)) {
                if (descriptor.getValue().equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    return;
                }
            } else if(descriptor.getCharacteristic().getUuid().equals(VENDOR_CHAR_B_UUID)){
                // Enabling tilt notifications reports onTiltAck(true), then starts history
                // retrieval. Non-chunked devices get a time write to C, which reads C back when it
                // completes; chunked devices read C directly.
                if (descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifyEnabled = true;
                    listener.onTiltAck(true);
                    if(!chunked)
                        writeCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_C_UUID), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (new Date().getTime() / 1000)).array());
                    else
                        readCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_C_UUID));
                } else {
                    // On disable while listening, the encrypted status write continues the
                    // enableTiltNotify sequence; otherwise the listener gets onTiltAck(false). The
                    // return keeps both tilt outcomes away from the base class.
                    notifyEnabled = false;
                    if(listening)
                        writeCharacteristic(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(STATUS_UUID), AesCipher.encrypt(aesKey, null, null, KEY));
                    else
                        listener.onTiltAck(false);
                }
                return;
            } else if(descriptor.getCharacteristic().getUuid().equals(OTA_UUID)){
                // The OTA notification setup started on readiness ends with a battery read, and
                // then falls through to super.
                logEvent("onButtonDescriptorWrite( "+status+" )");
                readBattery();
            }
        }

        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI is forwarded only on success. The base class is called whenever a handle is
        // present.
        if (gatt != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (listener != null && gatt != null) {
                    listener.onRssi(rssi);
                }
            }

            super.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    /**
     * Writes alert level 0x01 when enabled and 0x02 otherwise. Unlike writeOn and writeOff, it
     * does not check gatt or the service for null.
     */
    public void writeBuzzer(boolean enable) {
        writeCharacteristic(gatt, gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID).getCharacteristic(ALERT_LEVEL_UUID), new byte[]{!enable?(byte) 0x02:(byte)0x01});
    }
    public void writeOn(){
        if(gatt!=null && gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID)!=null)
            writeCharacteristic(gatt,gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID).getCharacteristic(ALERT_LEVEL_UUID),new byte[]{(byte) 0x01});
    }
    public void writeOff(){
        if(gatt!=null && gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID)!=null)
            writeCharacteristic(gatt,gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID).getCharacteristic(ALERT_LEVEL_UUID),new byte[]{(byte) 0x00});
    }
    /**
     * Records the flags that onConnectionStateChange reads when the disconnected state arrives. It
     * does nothing when there is no handle.
     */
    public void disconnect(boolean failure, boolean suppress) {
        if (gatt != null) {
            suppressCallback = suppress;
            failed = failure;
            gatt.disconnect();
        }
    }
    /**
     * Reports onDisconnected(false) immediately, even without a handle. suppressCallback is left
     * unchanged, so the later disconnected state can report again.
     */
    public void disconnectAndNotify() {
        if (gatt != null) {
            gatt.disconnect();
        }
        if(listener!=null){
            listener.onDisconnected(false);
        }
    }
    /**
     * firstMove forces the descriptor write even when the state is unchanged; otherwise it is
     * written only on a change. It also copies firstMove into connected, which gates the
     * non-chunked threshold.
     */
    public void updateTiltNotification(boolean enable, boolean firstMove) {
        if (gatt != null) {
            this.firstMove = firstMove;
            connected = firstMove;
            Log.e("Dontmoveme?", notifyEnabled + "" + enable);
            if (firstMove) {
                notifyEnabled = enable;
                enableNotification(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_B_UUID), enable);
            } else if (notifyEnabled != enable) {
                notifyEnabled = enable;
                enableNotification(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_B_UUID), enable);
            }
        }
    }
    /**
     * Writes the descriptor unconditionally and records the requested state.
     */
    public void setTiltNotification(boolean enable) {
        if (gatt != null) {
            notifyEnabled = enable;
            enableNotification(gatt, gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_B_UUID), enable);
        }
    }
    /**
     * Chunked devices read the standard battery characteristic. Non-chunked devices send a command
     * to vendor service C, and the answer arrives through onCharacteristicWrite and
     * onCharacteristicRead. A missing vendor service disconnects without setting failed.
     */
    public void readBattery() {
        Log.e("Battery", "Start Reading Battery");
        if (gatt != null) {
            if (chunked) {
                readCharacteristic(gatt, gatt.getService(BATTERY_SERVICE_UUID).getCharacteristic(BATTERY_LEVEL_UUID));
            } else if (gatt.getService(VENDOR_SERVICE_C_UUID) == null) {
                Log.e("Gatt", "Battery Service null");
                disconnect(false, false);
            } else {
                writeCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_C_UUID).getCharacteristic(PAIRING_ALT_UUID), new byte[] {});
            }
        }
    }
    /**
     * enable is only logged; the same payload is written either way. isConnected is stored to gate
     * onTiltDone when the write completes.
     */
    public void setLinkLostTone(boolean enable,boolean isConnected) {
        if (gatt != null) {
            Log.e("LinkLostTone","Enable:"+enable+" vs Isconnect: "+isConnected);
            connected = isConnected;
            writeCharacteristic(gatt, gatt.getService(LINK_LOSS_SERVICE_UUID).getCharacteristic(ALERT_LEVEL_ALT_UUID), new byte[] {});
        }
    }
    /**
     * isConnected decides whether the acknowledgement goes on to read the firmware revision.
     */
    public void setButtonLock(boolean enable,boolean isConnected) {
        if (gatt != null) {
            Log.e("enableButtonLock","Enable:"+enable+" vs Isconnect: "+isConnected);
            connected = isConnected;
            if(enable){
                writeCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_C_UUID).getCharacteristic(PAIRING_ALT_UUID),new byte[] {});

            }else{
                writeCharacteristic(gatt, gatt.getService(VENDOR_SERVICE_C_UUID).getCharacteristic(PAIRING_ALT_UUID), new byte[] {});
            }
        }
    }

    /**
     * In non-chunked mode, the firmware read leads on into the connection-parameter negotiation.
     */
    public void readDeviceInfo() {
        if (gatt != null) {
            readCharacteristic(gatt, gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(FIRMWARE_REVISION_UUID));
        }
    }

    /**
     * The result arrives in onReadRemoteRssi. If the request cannot be issued, the link is treated
     * as gone: the listener is told and the handle is closed.
     */
    public void readRssi() {

        if (gatt != null && !gatt.readRemoteRssi()) {
            Log.d("GRAY", "CONNECTIONGATTCALLBACK readRemoteRssi");
            if (listener != null) {
                listener.onDisconnected(false);
            }
            gatt.close();
            gatt = null;
        }
    }
    /**
     * Sets listening before the write, so its completion turns tilt notifications off and the
     * descriptor acknowledgement sends the encrypted status write.
     */
    public void enableTiltNotify() {
        if(gatt!=null){
            listening = true;
            writeCharacteristic(gatt,gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_E_UUID),new byte[]{(byte)0x01});
        }
    }
    /**
     * Reads the counter with firstMove true, so non-chunked mode pages samples. connected false
     * keeps the non-chunked threshold from firing.
     */
    public void startTilt() {
        if(gatt!=null){
            firstMove = true;
            connected =  false;
            readCharacteristic(gatt,gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_C_UUID));
        }
    }
    /**
     * Clears listening before sending the same byte, so the write completion takes the
     * feature-preference branch instead.
     */
    public void stopTiltNotify() {
        if(gatt!=null) {
            listening = false;
            writeCharacteristic(gatt,gatt.getService(VENDOR_SERVICE_B_UUID).getCharacteristic(VENDOR_CHAR_E_UUID),new byte[]{(byte)0x01});

        }
    }
    /**
     * Starts negotiation with a command written after 100 ms. It requires a live handle that has
     * vendor service C.
     */
    protected void scheduleParamRead() {
        writeCharacteristicDelayed(gatt, gatt.getService(VENDOR_SERVICE_C_UUID).getCharacteristic(PAIRING_ALT_UUID), new byte[]{}, 100);
    }

    /**
     * Takes the candidate at the shared index and advances the index with wraparound, so after
     * index 11 it returns to 0. The candidate goes into bytes 0 and 2 of paramBuffer, and the
     * buffer is written 100 ms later. An empty list ends the connection without setting failed.
     */
    public void writeNextConnectionParam() {
        synchronized (paramLock) {
            if (connectionParams.size() > 0) {
                currentParam = connectionParams.get(paramIndex);

                paramIndex++;
                if (paramIndex >= connectionParams.size()) {
                    paramIndex = 0;
                }
                paramBuffer[0] = currentParam.byteValue();
                paramBuffer[2] = currentParam.byteValue();
                Log.i("FBBLE", "Write connection parameter: " + FoboApplication.instance.getBluetoothHelper().toHex(paramBuffer));
                DataLogger.appendLog((((System.currentTimeMillis() / 1000L)) + "," + "Write connection parameter: " + FoboApplication.instance.getBluetoothHelper().toHex(paramBuffer)), tagId+"ConnectionParameter");
                writeCharacteristicDelayed(gatt, gatt.getService(VENDOR_SERVICE_D_UUID).getCharacteristic(PAIRING_ALT2_UUID), paramBuffer, 100);
            }else {
                Log.i("FBBLE", "Not enough parameters.");
                disconnect(false,false);
            }
        }
    }
    /**
     * Mirrors each event to logcat and appends "seconds,message" to this tag's Connection log.
     */
    private void logEvent(String string) {
        Log.i("FBBLE",string);
        DataLogger.appendLog(((System.currentTimeMillis() / 1000L) + "," + string), tagId+"Connection");
    }

}
