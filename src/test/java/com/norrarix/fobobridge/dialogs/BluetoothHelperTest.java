package com.norrarix.fobobridge.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.google.android.gms.maps.GoogleMap;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.activities.LoginActivity;
import com.norrarix.fobobridge.activities.MapActivity;
import com.norrarix.fobobridge.fob.KeyFob;
import com.norrarix.fobobridge.gateway.Gateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

/** J20 angel mode: a tracker beacon seen by the scan is reported where this phone is, at most once per 5 minutes,
 * and the report shows on the map of the tag's owner; and the scan's rule that it runs only with a tag list. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {

    /**
     * EMAIL is the phone scanning in angel mode. OWNER owns the bridge it sees.
     */
    private static final String EMAIL = "fa@mail.example";
    private static final String OWNER = "fo@mail.example";
    private static final String BRIDGE_ID = "BR00000000000001";
    private Gateway gateway;

    @Before
    public void bluetoothOn() {
        // Every test needs the adapter on, since scanning depends on it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stop() throws Exception {
        // Only the first test starts a gateway. Sync stops before the gateway closes.
        if (gateway != null) {
            TestSupport.stopSync();
            gateway.close();
        }
    }

    /** One advertisement of a beacon carrying the tracker's marker that handleScanResult looks for. */
    private static void beacon(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("FBBDG");
        byte[] record = {0x02, 0x01, 0x06, 0x06, 0x09, 'F', 'B', 'B', 'D', 'G', 0x11, (byte) 0xFF, 0x00, 0x15, (byte) 0x88, 0x01,
                0x1B, 0x01, 0x42, (byte) 0xCC, (byte) 0x9A, 0x13, 0x25, 0x00, (byte) 0x9B, (byte) 0xED, (byte) 0xC6, 0x40};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -70, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Loops over a copy, since a callback may start or stop scans during the loop.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // 50 ms lets any report the callback triggers be saved.
        TestSupport.idleUntil(() -> false, 50);
    }

    private static List<Document> reports() throws Exception {
        List<Document> docs = new ArrayList<>();
        // Each row key of this view is the id of a report document.
        for (QueryRow row : FoboApplication.instance.getDatabaseHelper().getWebSearchMeView().createQuery().run()) {
            docs.add(FoboApplication.instance.getDatabaseHelper().getDocument((String) row.getKey()));
        }
        return docs;
    }

    @Test
    public void beaconReportedOncePerFiveMinutesWithAFix() throws Exception {
        gateway = Gateway.start(EMAIL, OWNER);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(EMAIL);
        // Another user's Bridge, written by their phone (this app's device id, so the test reads the gateway as them).
        String phone = FoboApplication.instance.getAuthHelper().getDeviceUuid();
        TestSupport.gatewaySignIn(OWNER, phone);
        TestSupport.gatewayPut(OWNER, phone, BRIDGE_ID, new JSONObject().put("type", "bridge").put("airpair", BRIDGE_ID)
                .put("bda", "0015880A0B0C").put("owner", OWNER));
        TestSupport.gatewayPut(OWNER, phone, OWNER, new JSONObject().put("tags", new JSONArray().put(BRIDGE_ID)));
        // No location fix yet: nothing is reported.
        beacon("00:15:88:0A:0B:0C");
        assertEquals(0, reports().size());

        // A network fix with 25 m accuracy. Both wall-clock and elapsed-realtime times are set to
        // now.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setAccuracy(25);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TestSupport.idleUntil(() -> false, 100);

        // Two sightings within five minutes must give one report.
        beacon("00:15:88:0A:0B:0C");
        beacon("00:15:88:0A:0B:0C");
        List<Document> docs = reports();
        assertEquals(1, docs.size());
        Document report = docs.get(0);
        // The id holds the last 8 hex digits of the bda: 0015880A0B0C becomes 880A0B0C, the same
        // as partialAirpair.
        assertTrue(report.getId().startsWith("WEB::880A0B0C::"));
        assertEquals("880A0B0C", report.getProperty("partialAirpair"));
        // Read as Number, so the check passes whether the value is stored as an integer or a
        // double.
        assertEquals(52.52, ((Number) report.getProperty("lastLat")).doubleValue(), 1e-9);
        assertEquals(25.0, ((Number) report.getProperty("lastAccuracy")).doubleValue(), 1e-9);

        // Another beacon has its own five minutes; with angel mode off nothing is reported.
        beacon("00:15:88:0A:0B:0D");
        assertEquals(2, reports().size());
        // commit() writes synchronously, so the next beacon already sees angel mode off.
        PreferenceManager.getDefaultSharedPreferences(FoboApplication.instance).edit().putBoolean("preference_angel_mode", false).commit();
        // A third new address, so the five-minute rule can't account for the missing report.
        beacon("00:15:88:0A:0B:0E");
        assertEquals(2, reports().size());

        // The owner's map, opened from FindMe while the tag is away, marks where this phone saw it.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.gatewayDoc(OWNER, report.getId()) != null, 10000));
        FoboApplication.instance.getAuthHelper().logout();
        TestSupport.signIn(OWNER);
        ActivityController<MapActivity> mapScreen = Robolectric.buildActivity(MapActivity.class, new Intent(FoboApplication.instance, MapActivity.class)
                .putExtra("bda", "0015880A0B0C").putExtra("type", "bridge").putExtra("airpair", BRIDGE_ID)
                .putExtra("isShareeTag", false).putExtra("preClick", "RemindMe")).setup();
        MapActivity map = mapScreen.get();
        GoogleMap google = TestSupport.googleMap(map);
        // One marker, at the position the report carried.
        assertTrue(TestSupport.idleUntil(() -> google.getMarkers().size() == 1, 5000));
        assertEquals(52.52, google.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(13.405, google.getMarkers().get(0).getPosition().longitude, 1e-9);

        // The owner signs in on another phone while the map is open: signed out here, the map's pause
        // restarts the scan and the login screen drops the tag list; a tag in range then finds none.
        TestSupport.gatewaySignIn(OWNER, "phone-2");
        // A sign-in from another device signs this phone out. Sync can take up to 20 s to notice.
        assertTrue(TestSupport.idleUntil(() -> !FoboApplication.instance.getAuthHelper().isLoggedIn(), 20000));
        mapScreen.pause();
        Robolectric.buildActivity(LoginActivity.class).setup();
        new KeyFob("00:15:88:01:02:09", "MX00000000000001", true, 80).advertise();
    }

    @Test
    public void bluetoothOnWhileSignedOutStartsNoScan() {
        // Signed out on the login screen, a Bluetooth STATE_ON broadcast must start no scan.
        Robolectric.buildActivity(LoginActivity.class).setup();
        FoboApplication.instance.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestSupport.idleUntil(() -> false, 100);
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        // A tag in range then meets no scan (it matched against a missing tag list before).
        new KeyFob("00:15:88:01:02:09", "MX00000000000001", true, 80).advertise();
        TestSupport.idleUntil(() -> false, 100);
    }
}
