// Stands in for the key-fob device (a Bridge, advertised as "FBBDG", or a Max, "FOBOMax") on
// Robolectric's Bluetooth shadows: it advertises to the app's running LE scans and answers the GATT
// exchange that ble/BaseGattCallback and ble/AirpairGattCallback speak (services, key read and AES
// handshake, battery, tilt samples, RSSI, alert level).
package com.norrarix.fobobridge.fob;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norrarix.fobobridge.dialogs.AesCipher;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class KeyFob implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID SERVICE = uuid("fbe0"), WRITE = uuid("fbe1"), NOTIFY = uuid("fbe2"),
            RESPONSE = uuid("fbe3"), KEY = uuid("fbe4"), STATUS = uuid("fbe5"), RESET = uuid("fbe7"),
            DEVICE_INFO = uuid("180a"), FIRMWARE = uuid("2a26"), SERIAL = uuid("2a25"),
            IMMEDIATE_ALERT = uuid("1802"), LINK_LOSS = uuid("1803"), ALERT_LEVEL = uuid("2a06"),
            BATTERY_SERVICE = uuid("180f"), BATTERY_LEVEL = uuid("2a19"), OTA_SERVICE = uuid("fcf0"), OTA = uuid("fcf1"),
            TILT_SERVICE = uuid("fbb0"), TILT_NOTIFY = uuid("fbb1"), TILT_TIME = uuid("fbb2"), TILT_SAMPLES = uuid("fbb3"),
            TILT_LISTEN = uuid("fbb4"), BRIDGE_SERVICE = uuid("fab0"), BRIDGE_COMMAND = uuid("fab2"),
            PARAM_SERVICE = uuid("fad0"), PARAM = uuid("fad3"), CLIENT_CONFIG = uuid("2902");
    // The NOTIFY values the app's callbacks act on: 7 asks for the tag id, 9 is a wrong tag, 0x10 a
    // finished handshake.
    private static final int ASK_ID = 7, WRONG_TAG = 9, READY = 0x10;

    private final BluetoothDevice device;
    private final String serial;
    private final boolean max;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = new HashSet<>();
    private final List<int[]> moves = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private byte[] sessionKey;
    private int battery, rssi = -60, alertLevel, nextSample;
    // The tag's clock counts seconds from 1 at power-up until the app sets it (a Bridge is given
    // the epoch time); moves are logged with it.
    private long clockOffset = 1 - epoch();

    /**
     * serial is the tag id (airpair) the tag reports and expects; battery is a percentage on a Max
     * and millivolts on a Bridge, as the app reads them.
     */
    public KeyFob(String address, String serial, boolean max, int battery) {
        this.serial = serial;
        this.max = max;
        this.battery = battery;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(max ? "FOBOMax" : "FBBDG");
        shadowOf(device).setGattConnectionInterceptor(this);

        BluetoothGattService main = service(SERVICE);
        add(main, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(main, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(main, RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(main, KEY, BluetoothGattCharacteristic.PROPERTY_READ);
        add(main, STATUS, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(main, RESET, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService info = service(DEVICE_INFO);
        // The firmware revision is fixed at "1.0" here; a device with the Bluetooth Device
        // Information Service reports the revision of the firmware it actually runs.
        add(info, FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ).setValue("1.0");
        add(info, SERIAL, BluetoothGattCharacteristic.PROPERTY_READ).setValue(serial);
        add(service(IMMEDIATE_ALERT), ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service(LINK_LOSS), ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service(BATTERY_SERVICE), BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
        add(service(OTA_SERVICE), OTA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService tilt = service(TILT_SERVICE);
        add(tilt, TILT_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(tilt, TILT_TIME, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(tilt, TILT_SAMPLES, BluetoothGattCharacteristic.PROPERTY_READ);
        add(tilt, TILT_LISTEN, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service(BRIDGE_SERVICE), BRIDGE_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service(PARAM_SERVICE), PARAM, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /**
     * One advertisement, delivered to the LE scans running now whose filters match. A Max
     * advertises its fbe0 service ("E0FB") with six id characters at record byte 20; a Bridge sends
     * one byte of service data ("0416") whose value 0 at record byte 14 means it is not flagged.
     */
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] name = (max ? "FOBOMax" : "FBBDG").getBytes(StandardCharsets.US_ASCII);
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        if (max) {
            record.write(new byte[]{0x03, 0x03, (byte) 0xE0, (byte) 0xFB, 0x09, 0x16, (byte) 0xE0, (byte) 0xFB}, 0, 8);
            record.write(serial.getBytes(StandardCharsets.US_ASCII), serial.length() - 6, 6);
        } else {
            record.write(new byte[]{0x04, 0x16, (byte) 0xB0, (byte) 0xFA, 0x00}, 0, 5);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * A new GATT client: it gets this tag's services and a fresh session key, and the link comes up
     * when the main looper next runs.
     */
    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) shadow.addDiscoverableService(service);
        shadow.setRssi(rssi);
        gatt = newGatt;
        app = shadow.getGattCallback();
        notifying.clear();
        sessionKey = new byte[16];
        new SecureRandom().nextBytes(sessionKey);
        characteristic(SERVICE, KEY).setValue(AesCipher.encrypt(null, null, null, sessionKey));
        shadow.setGattCallback(new Link(app));
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The tag leaves range: the app sees the link drop. */
    public void disconnect() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The tag is moved: logged as a tilt sample, and told at once while the app watches moves. */
    public void move(int xyz) {
        moves.add(new int[]{xyz, clock()});
        notify(characteristic(TILT_SERVICE, TILT_NOTIFY), new byte[]{(byte) xyz});
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) shadowOf(gatt).setRssi(rssi);
    }

    /** Whether the tag beeps (immediate alert level written non-zero). */
    public boolean isRinging() {
        return alertLevel != 0;
    }

    /** Whether the app has switched the movement notification on (DontMoveMe). */
    public boolean isWatchingMoves() {
        return notifying.contains(TILT_NOTIFY);
    }

    /**
     * Forwards the shadow's callbacks to the app's callback. Reads and descriptor writes are
     * answered when the main looper next runs (reads with the value the tag holds at that moment);
     * a write reaches the tag before the app hears it was sent, and the tag's answers follow on the
     * main looper.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) notifying.clear();
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = read(c);
            if (value == null) return;
            handler.post(() -> {
                c.setValue(value);
                app.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c, c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            final byte[] value = d.getValue();
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            } else {
                notifying.remove(d.getCharacteristic().getUuid());
            }
            handler.post(() -> {
                d.setValue(value);
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            app.onReadRemoteRssi(g, value, status);
        }
    }

    /**
     * The value a read returns; null leaves the read unanswered (the movement log has been read to
     * its end).
     */
    private byte[] read(BluetoothGattCharacteristic c) {
        UUID id = c.getUuid();
        if (id.equals(BATTERY_LEVEL)) {
            return new byte[]{(byte) battery};
        } else if (id.equals(PARAM)) {
            return new byte[]{(byte) battery, (byte) (battery >> 8), 0, 0, 0, 0, 0, 0, 0, 0};
        } else if (id.equals(TILT_TIME)) {
            // The tag's clock; the movement log is read from its start after it.
            nextSample = 0;
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(clock()).array();
        } else if (id.equals(TILT_SAMPLES)) {
            // Four samples of [axis, time LE] a read; an all-zero sample ends the log.
            if (nextSample > moves.size()) return null;
            ByteBuffer samples = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = nextSample; i < nextSample + 4 && i < moves.size(); i++) {
                samples.put((byte) moves.get(i)[0]).putInt(moves.get(i)[1]);
            }
            nextSample += 4;
            return samples.array();
        }
        return c.getValue();
    }

    private void written(BluetoothGattCharacteristic c, byte[] value) {
        UUID id = c.getUuid();
        if (id.equals(RESPONSE)) {
            // The app proves it read the session key: the password comes back encrypted with it.
            if (text(AesCipher.decrypt(sessionKey, null, null, value)) != null) {
                notify(characteristic(SERVICE, NOTIFY), new byte[]{ASK_ID});
            } else {
                handler.post(this::disconnect);
            }
        } else if (id.equals(WRITE)) {
            boolean ours = serial.equals(text(AesCipher.decrypt(sessionKey, null, null, value)));
            notify(characteristic(SERVICE, NOTIFY), new byte[]{(byte) (ours ? READY : WRONG_TAG)});
        } else if (id.equals(ALERT_LEVEL) && c.getService().getUuid().equals(IMMEDIATE_ALERT) && value.length > 0) {
            alertLevel = value[0];
        } else if (id.equals(TILT_TIME) && value.length == 4) {
            clockOffset = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() - epoch();
        }
    }

    /** Sent only while the app has this notification switched on; it arrives on the main looper. */
    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        if (app == null || !notifying.contains(c.getUuid())) return;
        BluetoothGattCallback to = app;
        handler.post(() -> {
            c.setValue(value);
            to.onCharacteristicChanged(gatt, c);
        });
    }

    /** Zero-padded printable text, or null when the bytes are not that (a wrong key). */
    private static String text(byte[] plain) {
        if (plain == null) return null;
        int end = 0;
        while (end < plain.length && plain[end] != 0) {
            if (plain[end] < 0x20 || plain[end] > 0x7E) return null;
            end++;
        }
        for (int i = end; i < plain.length; i++) {
            if (plain[i] != 0) return null;
        }
        return end == 0 ? null : new String(plain, 0, end, StandardCharsets.US_ASCII);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    private BluetoothGattService service(UUID id) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID id) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(service)) return s.getCharacteristic(id);
        }
        return null;
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties, 0);
        c.setValue(new byte[0]);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    private int clock() {
        return (int) (epoch() + clockOffset);
    }

    private static long epoch() {
        return System.currentTimeMillis() / 1000;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
