/*
 * Drives the safe-zone alert end to end under Robolectric. Each test signs in against a local
 * Gateway and turns on the shadow Bluetooth adapter. The test saves one 100-radius zone, two time
 * zones placed around the current clock time, and two owned tags tied to the zone. Simulated fobs
 * connect, a network fix at the zone centre marks the tags in the zone, and the fobs then
 * disconnect. A second fix far away must then post an alert only for the tag whose time zone does
 * not cover now. The test ends with direct checks of the midnight-wrapping time window.
 */
package com.norrarix.fobobridge.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.AlertDocument;
import com.norrarix.fobobridge.documents.ContactDocument;
import com.norrarix.fobobridge.documents.SettingsDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.fob.KeyFob;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * J15's alert: a tag seen connected inside its zone, then left behind (disconnected) while the phone's
 * location moves out of the zone, raises the alert unless one of the zone's time zones covers now.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    /**
     * Account used for the Gateway, the sign-in and every document id built below, so all of them
     * must stay equal.
     */
    private static final String EMAIL = "lea@mail.example";
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The alert plays the chosen tone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestSupport.grantAllPermissions();
        TestSupport.signIn(EMAIL);
    }

    @After
    public void stop() throws Exception {
        // Sync is stopped before the Gateway closes so that no replication is left talking to a
        // closed server.
        TestSupport.stopSync();
        gateway.close();
    }

    @Test
    public void tagLeftInZoneAlertsOnlyOutsideItsTimeZones() throws Exception {
        SafeZoneManager zones = FoboApplication.instance.getSafeZoneHelper();
        zones.saveSafeZone(new SettingsDocument("SAFEZONE::" + EMAIL + "::48.858,2.294"), "Home", 48.8584, 2.2945, 100, "Home");
        Calendar now = Calendar.getInstance();
        // Seconds since local midnight, to the minute; for example 14:05 gives 14*3600 + 5*60 =
        // 50700.
        long seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60;
        // Starts ten minutes before now and runs an hour; adding 86400 before the modulo keeps the
        // start non-negative just after midnight. At 14:05 this is (50700+86400-600)%86400 =
        // 50100, a window from 13:55 to 14:55.
        zones.saveTimeZone(new AlertDocument("TZ::" + EMAIL + "::Now"), "Now", (seconds + 86400 - 600) % 86400, 3600, 127, 0);
        // Starts two hours ahead, so it never covers now; at 22:30 the start wraps to
        // (81000+7200)%86400 = 1800, which is 00:30.
        zones.saveTimeZone(new AlertDocument("TZ::" + EMAIL + "::Later"), "Later", (seconds + 7200) % 86400, 3600, 127, 0);
        // Keys: armed now (its time zone is later today); Wallet: its time zone covers now.
        TagModel keys = ownedTag("MX00000000007001", "Keys", "Later");
        TagModel wallet = ownedTag("MX00000000007002", "Wallet", "Now");
        KeyFob keysFob = new KeyFob("00:15:88:07:00:01", "MX00000000007001", true, 80);
        KeyFob walletFob = new KeyFob("00:15:88:07:00:02", "MX00000000007002", true, 80);
        keysFob.advertise();
        walletFob.advertise();
        // Both fobs must finish connecting within 10 s. Otherwise the later disconnect would not
        // leave a connected tag behind.
        assertTrue(TestSupport.idleUntil(() -> keys.isConnected() && wallet.isConnected(), 10000));

        long time = System.currentTimeMillis();
        // The first fix lies at the saved zone centre, so both tags are seen inside the zone
        // before they drop.
        locate(48.8584, 2.2945, time);
        // The status is 1 once a fix falls inside the zone while the tag is connected; the later
        // alert depends on this.
        assertEquals(1, ((Number) keys.getProperty("safezoneStatus")).intValue());
        keysFob.disconnect();
        walletFob.disconnect();
        assertTrue(TestSupport.idleUntil(() -> !keys.isConnected() && !wallet.isConnected(), 5000));
        // Dropping the tags while the phone is still inside the zone must raise no alert yet.
        assertEquals(List.of(), alerts());

        // Two kilometres away, a minute later.
        locate(48.8764, 2.2945, time + 60000);
        // A move of 0.018 degrees of latitude is far beyond the 100 radius. Only Keys alerts,
        // because Wallet's "Now" window covers the current time.
        assertEquals(List.of("Keys left its safe zone."), alerts());
        // Switching to GPS updates, whose provider has no fix yet, keeps the network fix.
        FoboApplication.instance.getGpsHelper().startGpsUpdates();
        // The GPS provider has no fix, so the helper still reports the last network latitude.
        assertEquals(48.8764, FoboApplication.instance.getGpsHelper().getLatitude(), 1e-9);

        // A time zone's window runs past midnight: 23:00 for two hours covers 23:30 and 00:30, not 01:30.
        assertTrue(zones.isWithinTimeWindow(84600, 82800, 7200));
        assertTrue(zones.isWithinTimeWindow(1800, 82800, 7200));
        assertFalse(zones.isWithinTimeWindow(5400, 82800, 7200));
        // 86340 is 23:59, and 28800 for 3600 is 08:00 to 09:00. The window does not cross
        // midnight, so a late time stays outside.
        assertFalse(zones.isWithinTimeWindow(86340, 28800, 3600));
    }

    private static TagModel ownedTag(String id, String name, String timeZone) throws Exception {
        // The address is built from the id's last two digits; for MX00000000007001 it is
        // "001588070001", the KeyFob's 00:15:88:07:00:01 without colons.
        TagModel tag = TestSupport.addOwnedTag(id, "0015880700" + id.substring(id.length() - 2), name);
        Map<String, Object> home = new HashMap<>();
        home.put("inUse", true);
        home.put("timezone", new ArrayList<>(Arrays.asList(timeZone)));
        Map<String, Map<String, Object>> safezone = new HashMap<>();
        safezone.put("Home", home);
        // The map key "Home" must match the zone name given to saveSafeZone, and the listed time
        // zone must match a name given to saveTimeZone.
        FoboApplication.instance.getSafeZoneHelper().saveUserTagSafeZone(new ContactDocument("UTSZ::" + EMAIL + "::" + id), id, safezone);
        return tag;
    }

    private static void locate(double lat, double lng, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(15);
        // The fix time is in milliseconds; the elapsed-realtime value below is that same time in
        // nanoseconds, so the two fixes are 60 s apart on both clocks.
        location.setTime(time);
        // The app asks for network updates at most every 10 s; the fixes here are a minute apart.
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf((LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The condition never holds, so this just runs the loopers for 100 ms to let the app
        // handle the fix; the result is ignored.
        TestSupport.idleUntil(() -> false, 100);
    }

    private static List<String> alerts() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) FoboApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Keeps only texts mentioning "safe zone", so a disconnect alert or any other
            // notification does not count.
            if (text != null && text.toString().contains("safe zone")) texts.add(text.toString());
        }
        return texts;
    }
}
