/*
 * Robolectric test that seeds a Max tag and three synced sightings for a signed-in user, opens
 * MapActivity for that tag, and checks several results: what the map draws, where the camera
 * settles, the navigation link, the AR toggle, and the beep button once a simulated fob
 * advertises. Setup starts a gateway for the user, turns the shadow Bluetooth adapter on, grants
 * permissions and then signs in. Teardown stops sync before closing that gateway. Each wait goes
 * through TestSupport.idleUntil with a time limit in milliseconds.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.MessageDocument;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.fob.KeyFob;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9 the map of a tag's last places, opened from FindMe: markers, circles, navigate, beep and the AR finder. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private static final String EMAIL = "ed@mail.example";
    private static final String MAX_ID = "MX00000000001357";
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        // The shadow adapter must report Bluetooth as on, or the beep step later has no way to
        // reach the simulated fob.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(EMAIL);
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    /** A sighting another phone reported for this tag (angel mode), as it arrives by sync. */
    private static void sighting(long seen, double lat, double lng, float accuracy) throws Exception {
        // The id ends in the sighting time, so the three sightings save as three documents. The
        // "1357" used here and in partialAirpair matches the last four characters of MAX_ID.
        MessageDocument doc = new MessageDocument("WEB::1357::" + seen);
        doc.setProperty("lastAccuracy", accuracy);
        doc.setProperty("lastLat", lat);
        doc.setProperty("lastLng", lng);
        doc.setProperty("lastSeen", seen);
        doc.setProperty("partialAirpair", "1357");
        doc.setProperty("type", "websearchme");
        doc.save();
    }

    @Test
    public void historyOnMapNavigateArFinderAndBeep() throws Exception {
        // Time is in seconds, so each offset below (600, 300, 100, 60) is a number of seconds
        // before now.
        long now = System.currentTimeMillis() / 1000;
        TagListDocument tags = FoboApplication.instance.getAuthHelper().getDatabase();
        TagModel tag = tags.getTag(MAX_ID, true);
        tag.setProperty("airpair", MAX_ID);
        tag.setProperty("bda", "001588010208");
        tag.setProperty("type", "max");
        tag.setProperty("owner", EMAIL);
        tag.setProperty("name", "Bike");
        tag.setProperty("lastDisconnected", now - 600);
        tag.setProperty("lastLat", 60.0);
        tag.setProperty("lastLng", 24.0);
        tag.setProperty("lastAccuracy", 15);
        tags.save();
        sighting(now - 300, 60.1, 24.0, 30);
        // Accuracy 250 is left off the map. If it were drawn, the camera bounds would reach
        // latitude 60.2 and the centre would move to about 60.1.
        sighting(now - 100, 60.2, 24.2, 250);   // too inaccurate to draw
        sighting(now - 60, 60.0, 24.4, 20);

        // The extras name the tag by bda, type and airpair, and mark it as owned rather than
        // shared.
        Intent intent = new Intent(FoboApplication.instance, MapActivity.class).putExtra("bda", "001588010208")
                .putExtra("type", "max").putExtra("airpair", MAX_ID).putExtra("isShareeTag", false).putExtra("preClick", "RemindMe");
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        GoogleMap google = TestSupport.googleMap(map);
        // Three markers and three circles are expected: the tag's own place (60.0, 24.0) and the
        // sightings at (60.1, 24.0) and (60.0, 24.4).
        assertTrue(TestSupport.idleUntil(() -> google.getMarkers().size() == 3, 5000));
        assertEquals(3, google.getCircles().size());
        // The camera fits all three places, not just the last marker drawn.
        LatLng target = google.getCameraPosition().target;
        // Fitting the bounds of those three places gives latitude (60.0 + 60.1) / 2 = 60.05 and
        // longitude (24.0 + 24.4) / 2 = 24.2.
        assertEquals(60.05, target.latitude, 0.01);
        assertEquals(24.2, target.longitude, 0.01);

        google.performMarkerClick(google.getMarkers().get(0));
        map.findViewById(R.id.ivNavigate).performClick();
        Intent navigate = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // The expected link carries the coordinates of the newest sighting (now - 60) and the
        // tag's name in brackets.
        assertEquals("http://maps.google.com/maps?q=loc:60.0,24.4 (Bike)", navigate.getData().toString());

        // AR finder while the tag is away: the camera view with the target at its last place.
        map.findViewById(R.id.ivAR).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.layoutAr).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) map.findViewById(R.id.camera_preview)).getChildCount());
        // A second tap on the same AR button brings the map layout back.
        map.findViewById(R.id.ivAR).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.layoutMap).getVisibility());

        // In range again: the beep button rings the tag and stops it.
        KeyFob fob = new KeyFob("00:15:88:01:02:08", MAX_ID, true, 50);
        fob.advertise();
        Button beep = (Button) map.findViewById(R.id.btnBeep);
        // The wait needs both conditions, a connected tag and an enabled beep button, before the
        // tap can ring anything.
        assertTrue(TestSupport.idleUntil(() -> beep.isEnabled() && tag.isConnected(), 5000));
        beep.performClick();
        // The condition never holds, so this call simply lets 100 ms of work run before the fob is
        // checked.
        TestSupport.idleUntil(() -> false, 100);
        assertTrue(fob.isRinging());
        beep.performClick();
        TestSupport.idleUntil(() -> false, 100);
        // After the second tap the test expects the tag's feature value to be back at 0.
        assertEquals(0, tag.getFeature());
    }
}
