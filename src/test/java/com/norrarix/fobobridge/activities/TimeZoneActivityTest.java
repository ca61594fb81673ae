/*
 * Drives the time zone screens through Robolectric and checks both what they show and what they
 * store. Each step taps views, idles the main looper for a short while, then reads the newest
 * dialog or the next started intent. A time zone is stored in a document keyed "TZ::" plus the
 * email and its name. A safe zone stores the names of the time zones it uses in the "timezone"
 * list of its entry in the tag's "UTSZ" document. The private helpers start screens, save and
 * return any warning text, set a range in the picker, and read row text, so each test reads as a
 * user's path through the screens.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.AlertDocument;
import com.norrarix.fobobridge.documents.ContactDocument;
import com.norrarix.fobobridge.documents.SettingsDocument;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J16 time zones: TimeZoneActivity, ManageTimeZoneActivity, TimeRangeDialog and the chooser of a safe zone. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneActivityTest {

    /**
     * Each test signs in as this account, and every document key below is built from it.
     */
    private static final String EMAIL = "tim@mail.example";
    /**
     * The tag's id is used in the key of the safe zone document that zoneTimeZones reads.
     */
    private static final String TAG = "MX00000000006666";
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        // The gateway is started before signing in, and stop closes it after sync has stopped.
        gateway = Gateway.start(EMAIL);
        TestSupport.signIn(EMAIL);
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    @Test
    public void timeZoneAddedChosenForZoneRenamedAndDeleted() throws Exception {
        // The tag must exist so the safe zone screen can open for it.
        TestSupport.addOwnedTag(TAG, "001588010266", "Keys");
        // The safe zone is named "Office" because zoneTimeZones reads the time zone list from the
        // "Office" entry.
        FoboApplication.instance.getSafeZoneHelper().saveSafeZone(new SettingsDocument("SAFEZONE::" + EMAIL + "::1.0,2.0"), "Office", 1.0, 2.0, 100, "Work");

        // This one entry intent is reused to build a fresh list screen after each change, instead
        // of relying on an earlier instance to refresh.
        Intent entry = SafeZoneActivityTest.openFromSettings("preference_timezone");
        TimeZoneActivity list = Robolectric.buildActivity(TimeZoneActivity.class, entry).setup().visible().get();
        list.findViewById(R.id.fab).performClick();
        ManageTimeZoneActivity manage = start(list, ManageTimeZoneActivity.class);
        EditText name = (EditText) manage.findViewById(R.id.etName);
        name.setText("My zone");
        // Each save attempt is checked by the warning text it raises; a failed save leaves the
        // screen open.
        assertEquals(manage.getString(R.string.error_name_invalid), save(manage));
        name.setText("Work");
        // Once the name is accepted, a missing time range is the next thing reported.
        assertEquals(manage.getString(R.string.error_empty_timezone_time), save(manage));
        // Going from 22 to 0 gives an end hour earlier than the start, and in that case the
        // end-time note becomes visible.
        pickRange(manage, 22, 0);
        assertEquals("22:00 - 00:00", ((TextView) manage.findViewById(R.id.tvTime)).getText().toString());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.rlEndTimeNote).getVisibility());
        // The saved row later reads Mon to Sat. So a new zone starts on Mon to Fri, and this tap
        // adds Saturday.
        manage.findViewById(R.id.viewSat).performClick();
        save(manage);
        assertTrue(manage.isFinishing());
        // A newly built list is needed to see the saved zone.
        list = Robolectric.buildActivity(TimeZoneActivity.class, entry).setup().visible().get();
        assertEquals(List.of("Work", "22:00 - 00:00", "Mon, Tue, Wed, Thu, Fri, Sat"), row(list, R.id.rvTimeZone));

        // A time zone synced in with no day set is listed with no days.
        FoboApplication.instance.getSafeZoneHelper().saveTimeZone(new AlertDocument("TZ::" + EMAIL + "::Zero"), "Zero", 3600, 1800, 0, 0);
        // Chosen for the tag's safe zone through the time zone list.
        SafeZoneActivity zones = Robolectric.buildActivity(SafeZoneActivity.class, new Intent()
                .putExtra("airpair", TAG).putExtra("isShareeTag", false)).setup().visible().get();
        // Tapping the safe zone row opens the chooser dialog, which lists the time zones.
        rowView(zones, R.id.rvSafeZone).findViewById(R.id.llSafeZone).performClick();
        TestSupport.idleUntil(() -> false, 150);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser shows rows the same way the list screen does; Work is in the first row.
        assertEquals(List.of("Work", "22:00 - 00:00", "Mon, Tue, Wed, Thu, Fri, Sat"), row(chooser, R.id.rvTimeZone));
        // The second row holds "Zero", which was saved with repeat 0, so its day text is empty.
        assertEquals("", text(((RecyclerView) chooser.findViewById(R.id.rvTimeZone)).getChildAt(1), R.id.tvDay));
        // Choose Work, then confirm. The safe zone row then shows the chosen name and is checked.
        rowView(chooser, R.id.rvTimeZone).findViewById(R.id.rlTimeZone).performClick();
        chooser.findViewById(R.id.btnConfirm).performClick();
        TestSupport.idleUntil(() -> false, 50);
        View zoneRow = rowView(zones, R.id.rvSafeZone);
        assertEquals("Work", ((TextView) zoneRow.findViewById(R.id.tvTimeZoneName)).getText().toString());
        assertTrue(((CheckBox) zoneRow.findViewById(R.id.cbSelect)).isChecked());
        // Saving from the menu writes the chosen names into Office's "timezone" list.
        shadowOf(zones).clickMenuItem(R.id.main_save);
        assertEquals(List.of("Work"), zoneTimeZones());

        // Renamed: the zone follows the new name; a zone stored without a time zone list stays as it was.
        ContactDocument tagZones = new ContactDocument("UTSZ::" + EMAIL + "::" + TAG);
        // Adds an "Away" entry that has only inUse and no time zone list. Renaming must leave it
        // exactly as it is.
        Map<String, Object> zonesByName = (Map<String, Object>) tagZones.getProperty("safezone");
        zonesByName.put("Away", Map.of("inUse", false));
        tagZones.setProperty("safezone", zonesByName);
        tagZones.save();
        // This is still the list built earlier, and its first row is Work.
        rowView(list, R.id.rvTimeZone).findViewById(R.id.llTimeZone).performClick();
        manage = start(list, ManageTimeZoneActivity.class);
        // The edit screen opens with the stored range.
        assertEquals("22:00 - 00:00", ((TextView) manage.findViewById(R.id.tvTime)).getText().toString());
        ((EditText) manage.findViewById(R.id.etName)).setText("Night");
        save(manage);
        // After the rename, the document under the old name has no "name" property left.
        assertNull(FoboApplication.instance.getDatabaseHelper().getDocument("TZ::" + EMAIL + "::Work").getProperty("name"));
        // The safe zone now refers to the zone by its new name.
        assertEquals(List.of("Night"), zoneTimeZones());
        assertEquals(Map.of("inUse", false), ((Map<String, Object>) tagZones.getProperty("safezone")).get("Away"));

        // Deleted: gone from the list and from the zone.
        list = Robolectric.buildActivity(TimeZoneActivity.class, entry).setup().visible().get();
        // A fresh list is used so its first row is the renamed zone "Night".
        rowView(list, R.id.rvTimeZone).findViewById(R.id.llTimeZone).performClick();
        manage = start(list, ManageTimeZoneActivity.class);
        // The negative button asks for confirmation in an AlertDialog; its positive button does
        // the delete.
        manage.findViewById(R.id.btnNegative).performClick();
        TestSupport.idleUntil(() -> false, 50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> false, 50);
        assertTrue(manage.isFinishing());
        // After the delete, the zone's document has no name, and Office's list is empty.
        assertNull(FoboApplication.instance.getDatabaseHelper().getDocument("TZ::" + EMAIL + "::Night").getProperty("name"));
        assertEquals(List.of(), zoneTimeZones());
    }

    @Test
    public void editKeepsMidnightAndADayWarnsOnDuplicateAndUnsavedStart() throws Exception {
        // "All" is saved with repeat 127, and the final check shows it listed as "Every day".
        FoboApplication.instance.getSafeZoneHelper().saveTimeZone(new AlertDocument("TZ::" + EMAIL + "::All"), "All", 3600, 1800, 127, 0);
        // A time zone synced in with no day set.
        FoboApplication.instance.getSafeZoneHelper().saveTimeZone(new AlertDocument("TZ::" + EMAIL + "::Off"), "Off", 3600, 1800, 0, 0);
        // Opens the edit screen for "Late" without going through the list. Its start of 79200 s is
        // 22:00, and 79200 + 7200 = 86400 s lands on midnight, so the end hour picker below reads
        // 0. Repeat 1 is the Saturday-only set that the last check expects.
        Intent edit = new Intent().putExtra("isAdd", false).putExtra("name", "Late").putExtra("startTime", 79200L)
                .putExtra("duration", 7200L).putExtra("repeat", 1).putStringArrayListExtra("nameList", new ArrayList<>(List.of("All", "Late")));
        ManageTimeZoneActivity manage = Robolectric.buildActivity(ManageTimeZoneActivity.class, edit).setup().get();
        ((EditText) manage.findViewById(R.id.etName)).setText("all");
        assertEquals(manage.getString(R.string.error_duplicate_timezone_name), save(manage));
        ((EditText) manage.findViewById(R.id.etName)).setText("Late");

        // The picker opens on the stored end at midnight, refuses an empty range and takes a moved start.
        manage.findViewById(R.id.tvTime).performClick();
        // Opening the picker needs a short idle before its dialog is the newest one.
        TestSupport.idleUntil(() -> false, 50);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The stored end at 24:00 is shown as hour 0 and not as 24.
        assertEquals(0, ((NumberPicker) picker.findViewById(R.id.hourPickerEndTime)).getValue());
        ((NumberPicker) picker.findViewById(R.id.hourPickerEndTime)).setValue(22);
        // With start and end both at 22:00 the range is empty. The error becomes visible, and the
        // picker stays open.
        picker.findViewById(R.id.btnConfirm).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tvTimeZoneError).getVisibility());
        // Once a valid 21 to 23 range is picked, the screen has unsaved changes.
        pickRange(manage, 21, 23);
        // Pressing back with changes asks for confirmation and does not finish the screen.
        manage.onBackPressed();
        TestSupport.idleUntil(() -> false, 50);
        assertEquals(manage.getString(R.string.dialog_changes_made), text(ShadowDialog.getLatestDialog(), R.id.textView_confirm_message));
        assertFalse(manage.isFinishing());

        // Saturday is the only day: it cannot be turned off.
        manage.findViewById(R.id.viewSat).performClick();
        // Saturday was the only day, so tapping it leaves it set, and the zone saves as "Sat".
        save(manage);
        // A new list screen, with no intent extras, reads the three stored zones.
        RecyclerView rows = (RecyclerView) Robolectric.buildActivity(TimeZoneActivity.class).setup().visible().get().findViewById(R.id.rvTimeZone);
        TestSupport.idleUntil(() -> rows.getChildCount() == 3, 2000);
        List<String> days = new ArrayList<>(List.of(text(rows.getChildAt(0), R.id.tvDay), text(rows.getChildAt(1), R.id.tvDay), text(rows.getChildAt(2), R.id.tvDay)));
        // Rows are sorted by day text so the check does not depend on the order of the list.
        days.sort(null);
        // The three zones are checked by day text: "" for Off (repeat 0), "Every day" for All
        // (repeat 127), and "Sat" for Late.
        assertEquals(List.of("", "Every day", "Sat"), days);
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // Takes the intent that the source activity started last, checks that it targets the
        // expected class, and builds and sets up that activity with it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the positive button; returns the warning shown, if any. */
    private static String save(ManageTimeZoneActivity manage) {
        // The newest dialog is remembered before the tap, so a dialog shown earlier is not
        // mistaken for a warning.
        Dialog before = ShadowDialog.getLatestDialog();
        manage.findViewById(R.id.btnPositive).performClick();
        TestSupport.idleUntil(() -> false, 50);
        Dialog warning = ShadowDialog.getLatestDialog();
        // The comparison is by identity. If no new dialog appeared, the save raised no warning and
        // null is returned.
        return warning == before ? null : text(warning, R.id.textView_warning_message);
    }

    /**
     * Opens the range picker, sets both hours, zeroes both minutes so that only whole hours are
     * checked, and confirms.
     */
    private static void pickRange(ManageTimeZoneActivity manage, int startHour, int endHour) {
        manage.findViewById(R.id.tvTime).performClick();
        TestSupport.idleUntil(() -> false, 50);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.hourPickerStartTime)).setValue(startHour);
        ((NumberPicker) picker.findViewById(R.id.minutesPickerStartTime)).setValue(0);
        ((NumberPicker) picker.findViewById(R.id.hourPickerEndTime)).setValue(endHour);
        ((NumberPicker) picker.findViewById(R.id.minutesPickerEndTime)).setValue(0);
        picker.findViewById(R.id.btnConfirm).performClick();
        TestSupport.idleUntil(() -> false, 50);
    }

    /**
     * Reads the names stored for the "Office" safe zone of the tag from the database. It fails
     * with an exception if that document or entry is missing.
     */
    private static List<String> zoneTimeZones() {
        Map<String, Map<String, Object>> safezone = (Map<String, Map<String, Object>>) FoboApplication.instance
                .getDatabaseHelper().getDocument("UTSZ::" + EMAIL + "::" + TAG).getProperty("safezone");
        return (List<String>) safezone.get("Office").get("timezone");
    }

    /**
     * Works on an Activity or a Dialog. It waits up to 2 s for the list to lay out a row, then
     * returns the first child, which is null if no row appeared.
     */
    private static View rowView(Object screen, int listId) {
        RecyclerView rows = screen instanceof Activity ? ((Activity) screen).findViewById(listId) : ((Dialog) screen).findViewById(listId);
        TestSupport.idleUntil(() -> rows.getChildCount() > 0, 2000);
        return rows.getChildAt(0);
    }

    /**
     * Returns the name, time and day texts of the first row, in that order.
     */
    private static List<String> row(Object screen, int listId) {
        View row = rowView(screen, listId);
        return List.of(text(row, R.id.tvName), text(row, R.id.tvTime), text(row, R.id.tvDay));
    }

    /**
     * The parent must be a Dialog or a View; any other type fails the cast.
     */
    private static String text(Object parent, int id) {
        TextView view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return view.getText().toString();
    }
}
