/*
 * Robolectric tests for safe zones. Zones are created and edited in SafezoneActivity_Obselete,
 * opened from the general settings list, and a zone is then switched on for one tag in
 * SafeZoneActivity. locate() feeds a network fix at 52.37021, 4.89517 to the shadow
 * LocationManager, and the tests expect the zone's document id to carry that place as
 * "52.37,4.895", whatever the default locale. onlyZone() reads the safe zone view and insists on
 * exactly one document, so an edit has to update the stored zone rather than add one. Per-tag
 * choices are checked in the UTSZ document, which maps each zone name to its inUse flag and time
 * window list.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.SettingsDocument;
import com.norrarix.fobobridge.gateway.Gateway;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** J15 safe zones: the editor from the settings, then the per-tag SafeZoneActivity. */
@RunWith(RobolectricTestRunner.class)
public class SafeZoneActivityTest {

    private static final String EMAIL = "zoe@mail.example";
    private static final String TAG = "MX00000000005555";
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(EMAIL);
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    @Test
    public void zoneFromSettingsIsSavedEditedAndTurnedOnForTag() throws Exception {
        // The fix must be in place before the editor opens, because the editor decides between
        // adding and editing from the current place.
        locate();

        // Add: a new zone at the current place, named and saved.
        SafezoneActivity_Obselete editor = openEditor();
        // With no zone at this place the save button reads Add.
        assertEquals(editor.getString(R.string.dialog_button_add), ((Button) editor.findViewById(R.id.btSave)).getText().toString());
        ((EditText) editor.findViewById(R.id.etName)).setText("Home");
        editor.findViewById(R.id.btSave).performClick();
        assertEquals(editor.getString(R.string.safezone_save), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        Document zone = onlyZone();
        // Fix 52.37021, 4.89517 gives the id suffix "52.37,4.895". The radius defaults to 100 when
        // the seek bar is left alone.
        assertEquals("SAFEZONE::" + EMAIL + "::52.37,4.895", zone.getId());
        assertEquals("Home", zone.getProperty("name"));
        assertEquals(EMAIL, zone.getProperty("owner"));
        assertEquals(100, ((Number) zone.getProperty("radius")).intValue());

        // Edit: back at the same place the editor opens that zone; a rename and a wider radius are saved to it.
        editor = openEditor();
        EditText name = (EditText) editor.findViewById(R.id.etName);
        assertEquals("Home", name.getText().toString());
        assertEquals(editor.getString(R.string.dialog_button_save_upperCase), ((Button) editor.findViewById(R.id.btSave)).getText().toString());
        ((SeekBar) editor.findViewById(R.id.sbMeter)).setProgress(200);
        name.setText("House");
        editor.findViewById(R.id.btSave).performClick();
        // Still exactly one zone, so the rename changed the existing document in place.
        zone = onlyZone();
        assertEquals("House", zone.getProperty("name"));
        assertEquals(300, ((Number) zone.getProperty("radius")).intValue());

        // Per tag: the owned tag's safe zone screen lists the zone, off until ticked, and saves it on.
        TestSupport.addOwnedTag(TAG, "001588010299", "Keys");
        SafeZoneActivity zones = openZones();
        View row = row(zones);
        assertEquals("House", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        // A zone with no time window chosen shows the no_timezone_chosen text in its row.
        assertEquals(zones.getString(R.string.no_timezone_chosen), ((TextView) row.findViewById(R.id.tvTimeZoneName)).getText().toString());
        CheckBox inUse = (CheckBox) row.findViewById(R.id.cbSelect);
        assertFalse(inUse.isChecked());
        inUse.performClick();
        // Ticking the box alone stores nothing; the choice is written only by the Save menu item,
        // which also finishes the screen.
        shadowOf(zones).clickMenuItem(R.id.main_save);
        assertTrue(zones.isFinishing());
        // The per-tag document id joins the user's email and the tag id. Its safezone property
        // maps a zone name to that zone's settings.
        Map<String, Map<String, Object>> saved = (Map<String, Map<String, Object>>)
                FoboApplication.instance.getDatabaseHelper().getDocument("UTSZ::" + EMAIL + "::" + TAG).getProperty("safezone");
        assertEquals(true, saved.get("House").get("inUse"));
        // An empty list is stored when no time window is set.
        assertEquals(new ArrayList<String>(), saved.get("House").get("timezone"));
        // A fresh SafeZoneActivity reads the saved flag back, so the box is ticked on open.
        assertTrue(((CheckBox) row(openZones()).findViewById(R.id.cbSelect)).isChecked());

        // A renamed zone keeps its settings under the new name.
        FoboApplication.instance.getSafeZoneHelper().renameOrDeleteSafeZone(EMAIL, TAG, "House", "Cottage", true);
        saved = (Map<String, Map<String, Object>>)
                FoboApplication.instance.getDatabaseHelper().getDocument("UTSZ::" + EMAIL + "::" + TAG).getProperty("safezone");
        // After the rename the map holds only the new key; the old name is gone and inUse moved
        // across.
        assertEquals(List.of("Cottage"), new ArrayList<>(saved.keySet()));
        assertEquals(true, saved.get("Cottage").get("inUse"));
    }

    @Test
    public void zoneIsAddedWhereTheDecimalMarkIsAComma() throws Exception {
        Locale before = Locale.getDefault();
        // In the German locale the decimal mark is a comma. The id must still use dots with a
        // comma only between latitude and longitude, or it would not match "52.37,4.895".
        Locale.setDefault(Locale.GERMANY);
        try {
            locate();
            SafezoneActivity_Obselete editor = openEditor();
            ((EditText) editor.findViewById(R.id.etName)).setText("Home");
            editor.findViewById(R.id.btSave).performClick();
            assertEquals("SAFEZONE::" + EMAIL + "::52.37,4.895", onlyZone().getId());
        } finally {
            // Restores the locale in finally, so a failed assertion cannot leave later tests
            // running in German.
            Locale.setDefault(before);
        }
    }

    @Test
    public void withoutZonesOrLocationTheEditorOpensAndCancelLeaves() {
        SafezoneActivity_Obselete editor = openEditor();
        // With no fix and no zone, saving shows safezone_save_error instead of creating a
        // document.
        editor.findViewById(R.id.btSave).performClick();
        assertEquals(editor.getString(R.string.safezone_save_error), ShadowToast.getTextOfLatestToast());
        editor = openEditor();
        // On a new zone the delete button just finishes the editor.
        editor.findViewById(R.id.btDelete).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editedZoneStaysUntilTheUserDropsTheEditsForAnotherZone() throws Exception {
        // Two stored zones: Home near the fix and Cape in the southern hemisphere, which lets the
        // loop below pick Cape by its negative latitude.
        FoboApplication.instance.getSafeZoneHelper().saveSafeZone(new SettingsDocument("SAFEZONE::" + EMAIL + "::52.37,4.895"), "Home", 52.37021, 4.89517, 100, "Home");
        FoboApplication.instance.getSafeZoneHelper().saveSafeZone(new SettingsDocument("SAFEZONE::" + EMAIL + "::-33.9,18.4"), "Cape", -33.9, 18.4, 100, "Home");
        locate();
        SafezoneActivity_Obselete editor = openEditor();
        EditText name = (EditText) editor.findViewById(R.id.etName);
        assertEquals("Home", name.getText().toString());
        // This rename is not saved, so it is a pending edit when another zone is tapped.
        name.setText("House");
        GoogleMap google = TestSupport.googleMap(editor);
        // Waits up to 2 s for one marker per stored zone.
        assertTrue(TestSupport.idleUntil(() -> google.getMarkers().size() == 2, 2000));
        for (Marker marker : google.getMarkers()) {
            if (marker.getPosition().latitude < 0) google.performMarkerClick(marker);
        }
        TestSupport.idleUntil(() -> false, 50);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the dialog asks, the unsaved name is still in the field, so nothing is dropped
        // before the user answers.
        assertEquals("House", name.getText().toString());
        // The negative answer drops the edit and loads the tapped zone, so the field now shows
        // Cape.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> false, 50);
        assertEquals("Cape", name.getText().toString());
    }

    @Test
    public void timeWindowEndingAtMidnightShowsHourZero() throws Exception {
        SettingsDocument home = new SettingsDocument("SAFEZONE::" + EMAIL + "::52.37,4.895");
        // Start 82800 s is 23:00 (82800 / 3600 = 23), and a duration of 3600 s ends the window at
        // 86400 s. That end is expected to show as 00:00, not 24:00.
        home.setProperty("timezones", new ArrayList<>(List.of(Map.of("start", 82800, "duration", 3600))));
        FoboApplication.instance.getSafeZoneHelper().saveSafeZone(home, "Home", 52.37021, 4.89517, 100, "Home");
        locate();
        RecyclerView windows = (RecyclerView) openEditor().findViewById(R.id.rVtimeZone);
        // The list has no size until it is laid out, and without a size the RecyclerView creates
        // no child views to read.
        windows.layout(0, 0, 480, 100);
        // The window's text is read from the child at index 1.
        assertEquals("23:00 - 00:00", ((TextView) windows.getChildAt(1).findViewById(R.id.tvTimeZone)).getText().toString());
    }

    private static void locate() {
        // A network fix with a current timestamp. The wait at the end lets the location callbacks
        // run before an activity reads the place.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.37021);
        here.setLongitude(4.89517);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(here);
        TestSupport.idleUntil(() -> false, 50);
    }

    private static SafezoneActivity_Obselete openEditor() {
        // The editor is started with the intent the settings entry actually fires, not one built
        // by the test.
        Intent intent = openFromSettings("preference_safezone");
        SafezoneActivity_Obselete editor = Robolectric.buildActivity(SafezoneActivity_Obselete.class, intent).setup().get();
        TestSupport.idleUntil(() -> false, 50);
        return editor;
    }

    /** Taps the settings entry; returns the screen it starts. */
    static Intent openFromSettings(String key) {
        GeneralSettingActivity settings = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 50);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by reference, because the adapter holds the fragment's own Preference
            // instances.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Fails the test unless the safe zone view returns exactly one document. This catches both a
     * missing save and an edit saved as a second zone.
     */
    private static Document onlyZone() throws Exception {
        List<Document> zones = new ArrayList<>();
        for (QueryRow row : FoboApplication.instance.getDatabaseHelper().getSafeZoneView().createQuery().run()) {
            zones.add(row.getDocument());
        }
        assertEquals(1, zones.size());
        return zones.get(0);
    }

    private static SafeZoneActivity openZones() {
        Intent intent = new Intent(FoboApplication.instance, SafeZoneActivity.class)
                .putExtra("airpair", TAG).putExtra("isShareeTag", false);
        // visible() attaches the window so the RecyclerView gets laid out and creates row views.
        return Robolectric.buildActivity(SafeZoneActivity.class, intent).setup().visible().get();
    }

    private static View row(SafeZoneActivity zones) {
        RecyclerView list = (RecyclerView) zones.findViewById(R.id.rvSafeZone);
        // Waits up to 2 s for the adapter to produce rows. If none appear, getChildAt(0) returns
        // null and the caller's next lookup fails.
        TestSupport.idleUntil(() -> list.getChildCount() > 0, 2000);
        return list.getChildAt(0);
    }
}
